// Stand-in for the dependency injection library's providers (published only as .aar).
package provider

interface Source {
    fun get(): Any?
}

interface LazySource : Source

interface ValueSource : Source

class ValueHolder(val inner: Any?)

/** A value kept from [holder]. */
class CachedValue(val holder: ValueHolder)

/** A value bound to [component]. */
class BoundValue(val source: Source, val component: Any?)

object Defaults {
    var component: Any? = null
}

object Checks {
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()
}
