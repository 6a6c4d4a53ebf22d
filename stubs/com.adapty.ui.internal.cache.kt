// Stand-in for the Adapty UI cache cleanup (published only as .aar).
package com.adapty.ui.internal.cache

class CacheCleanupService {
    var cleaned = false

    companion object {
        fun a(service: CacheCleanupService) {
            service.cleaned = true
        }
    }
}
