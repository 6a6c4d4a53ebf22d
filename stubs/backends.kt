// Stand-in for the Android transport runtime's backend (published only as .aar): decorating an
// event stamps it with the backend's name.
package backends

import transport.TransportEvent

class TransportBackendImpl(val name: String) {
    fun decorate(event: TransportEvent) = event.copy(metadata = event.metadata + ("backend" to name))
}
