// Stand-in for the obfuscated internals of the Play services ads SDK (not served as a jar). Ads
// are not rebuilt: a load answers its callback with a no-fill failure.
package com.google.android.gms.internal.ads

import adcallback.LoadCallback
import android.content.Context

/** A flag and its default value. */
class H7(val default: Any)

/** The flags the app reads. */
object M7 {
    val R8 = H7(0)
    val S8 = H7(false)
    val xa = H7(false)

    fun a(context: Context) {}
}

/** A switch whose value a caller can set. */
class k8(var value: Any) {
    fun r(): Any = value

    companion object {
        val j = k8(false)
    }
}

/** An ad load. */
class jc(val kind: Int, val context: Context, val request: Any?) {
    fun m(callback: LoadCallback) = callback.onAdFailedToLoad(3)
}

/** The result callback the app implements. */
interface Lw {
    fun e(result: Any?)
    fun r(error: Throwable)
}

/** A target that keeps the last value handed to it. */
open class vC {
    var value: Any? = null
    fun f1(value: Any?) {
        this.value = value
    }
}

class uj : vC()

class b5(val payload: Any, val code: Int)

class jx(val message: String?, val code: Int)
