// Stand-in for the Android transport runtime's store task (published only as .aar): stores the
// event in the scheduler's event store for its context.
package runners

import schedulers.DefaultEventScheduler
import transport.TransportContext
import transport.TransportEvent

class StoreTask(val scheduler: DefaultEventScheduler, val context: TransportContext, val event: TransportEvent, val kind: Int) : Runnable {
    override fun run() {
        scheduler.eventStore.getOrPut(context) { ArrayList() }.add(event)
    }
}
