// Stand-in for Media3's video sink provider (published only as .aar).
package androidx.media3.exoplayer.video

class CompositingVideoSinkProvider {
    var released = false

    companion object {
        fun a(provider: CompositingVideoSinkProvider) {
            provider.released = true
        }
    }
}
