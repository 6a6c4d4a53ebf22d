// Stand-in for the Flutter Firebase core plugin (published only as .aar): initialising an app
// completes its source with the app's name.
package io.flutter.plugins.firebase.core

import tasks.CompletionSource

class GeneratedAndroidFirebaseCore {
    class PigeonFirebaseOptions(val projectId: String)
}

class FlutterFirebaseCorePlugin {
    companion object {
        fun b(plugin: FlutterFirebaseCorePlugin, options: GeneratedAndroidFirebaseCore.PigeonFirebaseOptions, appName: String, source: CompletionSource) =
            source.setResult(appName)
    }
}
