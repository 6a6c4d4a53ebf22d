// Stand-in for the transport library's types: gRPC's client stream, package-private in its jars, and
// the Android transport runtime's context and event (served only as .aar).
package transport

import io.grpc.Metadata

class MethodDescriptor(val fullName: String)

/** A stream's state; [start] records the headers and path it starts with. */
class StreamState {
    val lock = Any()
    var headers: Metadata? = null
    var path: String? = null

    companion object {
        fun start(state: StreamState, headers: Metadata, path: String) {
            state.headers = headers
            state.path = path
        }
    }
}

class ClientStream(val method: MethodDescriptor) {
    var useGet = false
    val transportState = StreamState()
}

data class TransportContext(val backendName: String?)

data class TransportEvent(val payload: String, val metadata: Map<String, String> = emptyMap())
