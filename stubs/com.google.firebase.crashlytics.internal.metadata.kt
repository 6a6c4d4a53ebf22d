// Stand-in for Crashlytics' user metadata (published only as .aar): keeps the custom keys.
package com.google.firebase.crashlytics.internal.metadata

class UserMetadata {
    val customKeys = HashMap<String, String>()

    companion object {
        fun c(metadata: UserMetadata, sessionId: String, keys: Map<String, String>, rollouts: List<*>) =
            metadata.customKeys.putAll(keys)
    }
}
