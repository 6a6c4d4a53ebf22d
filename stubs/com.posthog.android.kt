// Stand-in for posthog-android's config (published only as .aar), over the real PostHogConfig.
package com.posthog.android

import com.posthog.PostHogConfig

class PostHogAndroidConfig(apiKey: String) : PostHogConfig(apiKey)
