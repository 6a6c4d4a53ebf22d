// Stand-in for Media3's media source events (published only as .aar): the dispatcher calls the listener.
package androidx.media3.exoplayer.source

class MediaLoadData(val dataType: Int)

interface MediaSource {
    class MediaPeriodId(val periodUid: Any)
}

fun interface MediaSourceEventListener {
    fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, mediaLoadData: MediaLoadData)

    class EventDispatcher(val windowIndex: Int) {
        companion object {
            fun b(dispatcher: EventDispatcher, listener: MediaSourceEventListener, periodId: MediaSource.MediaPeriodId, data: MediaLoadData) =
                listener.onDownstreamFormatChanged(dispatcher.windowIndex, periodId, data)
        }
    }
}
