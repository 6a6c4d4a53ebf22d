// Stand-in for Play services' binder proxy base (served only as .aar).
package binder

import android.os.IBinder

open class ProxyBase(val remote: IBinder, val descriptor: String)
