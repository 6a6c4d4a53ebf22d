// Stand-in for CameraX's ProcessCameraProvider (published only as .aar).
package androidx.camera.lifecycle

class ProcessCameraProvider {
    var isShutdown = false

    companion object {
        fun d(provider: ProcessCameraProvider) {
            provider.isShutdown = true
        }
    }
}
