// Stand-in for the Facebook SDK's global context (served only as .aar).
package fbsdk

import android.app.ActivityThread
import android.content.Context

object SdkContext {
    fun applicationContext(): Context = ActivityThread.currentApplication()

    fun graphApiVersion() = "v17.0"
}
