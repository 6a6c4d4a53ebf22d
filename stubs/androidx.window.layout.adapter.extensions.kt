// Stand-in for Jetpack WindowManager's extension backend (published only as .aar): without
// extensions, a consumer is told there are no display features.
package androidx.window.layout.adapter.extensions

import androidx.core.util.Consumer

object ExtensionWindowBackendApi0 {
    @Suppress("UNCHECKED_CAST")
    fun a(consumer: Consumer<*>) = (consumer as Consumer<List<Any>>).accept(emptyList())
}
