// Stand-in for Jetpack Compose's text input service (published only as .aar).
package androidx.compose.ui.text.input

class TextInputServiceAndroid {
    var commandsProcessed = false

    companion object {
        fun a(service: TextInputServiceAndroid) {
            service.commandsProcessed = true
        }
    }
}
