// Stand-in for Room's invalidation tracker (published only as .aar).
package androidx.room

class InvalidationTracker {
    var initialized = true

    fun `onAutoCloseCallback$room_runtime_release`() {
        initialized = false
    }
}
