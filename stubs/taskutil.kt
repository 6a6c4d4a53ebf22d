// Stand-in for Play services' task helpers (served only as .aar).
package taskutil

import tasks.CompletionSource

object Operations {
    fun failed(exception: Exception) = CompletionSource().apply { setException(exception) }.task
}
