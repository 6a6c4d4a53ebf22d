// Stand-in for androidx.core's Consumer (published only as .aar).
package androidx.core.util

fun interface Consumer<T> {
    fun accept(value: T)
}
