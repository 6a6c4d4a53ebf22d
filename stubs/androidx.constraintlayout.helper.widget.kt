// Stand-in for ConstraintLayout's Carousel helper (published only as .aar).
package androidx.constraintlayout.helper.widget

class Carousel {
    var updated = false

    companion object {
        fun a(carousel: Carousel) {
            carousel.updated = true
        }
    }
}
