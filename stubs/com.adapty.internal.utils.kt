// Stand-in for the Adapty SDK's lifecycle manager (published only as .aar).
package com.adapty.internal.utils

class LifecycleManager {
    var stopped = false

    companion object {
        fun a(manager: LifecycleManager) {
            manager.stopped = true
        }
    }
}
