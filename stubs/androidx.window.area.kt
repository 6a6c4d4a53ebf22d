// Stand-in for Jetpack WindowManager's window area controller (published only as .aar).
package androidx.window.area

/**
 * Only onSessionEnded here; the WindowManager callback also declares onSessionStarted.
 */
fun interface WindowAreaSessionCallback {
    fun onSessionEnded(t: Throwable?)
}

fun interface WindowAreaPresentationSessionCallback {
    fun onSessionEnded(t: Throwable?)
}

class WindowAreaControllerImpl {
    class RearDisplaySessionConsumer {
        var ended = false

        companion object {
            fun b(consumer: RearDisplaySessionConsumer) {
                consumer.ended = true
            }
        }
    }

    companion object {
        fun a(callback: WindowAreaSessionCallback) = callback.onSessionEnded(null)

        fun b(callback: WindowAreaPresentationSessionCallback) = callback.onSessionEnded(null)
    }
}
