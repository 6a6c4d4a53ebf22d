// Stand-in for the RPC library's tracing (gRPC for Android, not served as jars); tracing is off.
package tracing

object Tracing {
    val impl: Any = this

    fun startTask() {}
}
