// Stand-in for gRPC's transport internals, which its jars keep package-private or shape otherwise.
package rpcinternal

class HeaderListBuilder {
    /** Names and values, alternating. */
    val namesAndValues = ArrayList<String?>()
}

fun interface TransportListener {
    fun transportInUse(inUse: Boolean)
}

/** Keeps the transports that are in use. */
class InUseTracker {
    val inUse = HashSet<Any>()

    fun updateInUse(transport: Any, inUse: Boolean) {
        if (inUse) this.inUse.add(transport) else this.inUse.remove(transport)
    }
}

class TransportHolder(val transport: Any, val inUseTracker: InUseTracker)
