// Stand-in for posthog-android's session replay (published only as .aar): a snapshot counts down the latch.
package com.posthog.android.replay

import android.view.View
import java.util.concurrent.CountDownLatch

class PostHogReplayIntegration {
    companion object {
        fun d(view: View, integration: PostHogReplayIntegration, latch: CountDownLatch, wireframes: List<*>) = latch.countDown()
    }
}
