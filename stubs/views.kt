// Stand-in for the Facebook SDK's view helpers (served only as .aar).
package views

import android.app.Activity
import android.view.View

object RootViews {
    fun getRootView(activity: Activity?): View? = activity?.window?.decorView?.rootView
}
