// Stand-in for CameraX's surface processor (published only as .aar): initialising completes the completer.
package androidx.camera.core.processing

import androidx.camera.core.DynamicRange
import androidx.concurrent.futures.CallbackToFutureAdapter

class ShaderProvider

class DefaultSurfaceProcessor {
    var dynamicRange: DynamicRange? = null

    companion object {
        fun i(processor: DefaultSurfaceProcessor, range: DynamicRange, shader: ShaderProvider, completer: CallbackToFutureAdapter.Completer<Void>) {
            processor.dynamicRange = range
            completer.set(null)
        }
    }
}
