// Stand-in for the Jetpack Compose members the app calls (published only as .aar).
package androidx.compose.material.ripple

class RippleHostView {
    var pressed = true

    companion object {
        fun a(view: RippleHostView) {
            view.pressed = false
        }
    }
}
