// Stand-in for Jetpack Compose's content capture manager (published only as .aar).
package androidx.compose.ui.contentcapture

class AndroidContentCaptureManager {
    var checked = false

    companion object {
        fun a(manager: AndroidContentCaptureManager) {
            manager.checked = true
        }
    }
}
