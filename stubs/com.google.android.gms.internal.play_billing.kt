// Stand-in for obfuscated helpers bundled in the Play Billing library (served only as .aar), as
// posthog-android's legacy queue uses them.
package com.google.android.gms.internal.play_billing

import com.posthog.PostHogConfig
import java.io.File

object D_2 {
    /** True when the legacy queue file is there to flush. */
    fun o(file: File, config: PostHogConfig) = file.isFile

    /** Removes the legacy queue file. */
    fun m(file: File, config: PostHogConfig) {
        if (!file.delete()) config.logger.log("Error deleting $file.")
    }
}
