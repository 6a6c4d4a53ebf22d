// Stand-in for the Android transport runtime's scheduler (published only as .aar): its backends by
// name, its store guard, and the events it stored for each context.
package schedulers

import backends.TransportBackendImpl
import storage.EventStoreGuard
import transport.TransportContext
import transport.TransportEvent
import java.util.logging.Logger

class DefaultEventScheduler(val backendRegistry: Map<String?, TransportBackendImpl>) {
    val guard: Any = EventStoreGuard()
    val eventStore = HashMap<TransportContext, MutableList<TransportEvent>>()

    companion object {
        val LOGGER: Logger = Logger.getLogger("DefaultScheduler")
    }
}
