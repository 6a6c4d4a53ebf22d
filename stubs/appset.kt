// Stand-in for Play services' app set ID client (served only as .aar): answers with its own ID.
package appset

import tasks.CompletionSource

class AppSetIdClient(private val id: String) {
    fun fetchIdInfo() = CompletionSource().apply { setResult(id) }.task
}
