// Stand-in for the Facebook SDK's context accessor (served only as .aar); the same context as
// fbsdk.SdkContext.
package sdk

import fbsdk.SdkContext

object Sdk {
    fun getContext() = SdkContext.applicationContext()
}
