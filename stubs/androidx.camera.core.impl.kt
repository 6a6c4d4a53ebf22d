// Stand-in for the CameraX members the app calls (published only as .aar); each static member does
// one visible thing to what it gets.
package androidx.camera.core.impl

import surfaces.SurfaceSet

class CameraStateRegistry {
    fun interface OnOpenAvailableListener {
        fun onOpenAvailable()
    }

    fun interface OnConfigureAvailableListener {
        fun onConfigureAvailable()
    }
}

object DeferrableSurfaces {
    /** Releases one use of the surfaces. */
    fun d(surfaces: SurfaceSet) {
        surfaces.useCount--
    }
}
