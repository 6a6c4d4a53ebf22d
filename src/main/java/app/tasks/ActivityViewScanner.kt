package app.tasks

import android.app.Activity
import java.lang.ref.WeakReference

/** Scans [activity]'s views for click tracking when run as DispatchTask kind 0. */
class ActivityViewScanner(activity: Activity) {
    /**
     * Held weakly so a pending scan does not keep the activity from being collected.
     */
    val activityReference = WeakReference(activity)
}
