// Stand-in for CameraX's audio stream (published only as .aar).
package androidx.camera.video.internal.audio

interface AudioStream {
    fun interface AudioStreamCallback {
        fun onSilenceStateChanged(silenced: Boolean)
    }
}

object SilentAudioStream {
    fun a(callback: AudioStream.AudioStreamCallback) = callback.onSilenceStateChanged(true)
}
