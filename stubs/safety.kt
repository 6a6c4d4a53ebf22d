// Stand-in for the Facebook SDK's crash shield (served only as .aar): whatever threw is marked and
// reported as crashing from then on.
package safety

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

object CrashGuard {
    val crashing: MutableSet<Any> = Collections.newSetFromMap(ConcurrentHashMap())

    fun isCrashing(type: Class<*>) = type in crashing

    fun isObjectCrashing(target: Any) = target in crashing

    /**
     * Ignores error, which the SDK reports.
     */
    fun handleThrowable(target: Any, error: Throwable) {
        crashing.add(target)
    }
}
