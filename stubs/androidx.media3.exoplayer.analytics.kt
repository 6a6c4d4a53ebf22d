// Stand-in for the Media3 ExoPlayer members the app calls (published only as .aar).
package androidx.media3.exoplayer.analytics

class DefaultAnalyticsCollector {
    var released = false

    companion object {
        fun Q(collector: DefaultAnalyticsCollector) {
            collector.released = true
        }
    }
}
