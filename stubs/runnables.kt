// Stand-in for the ads SDK's deferred load (Play services ads, not served as a jar).
package runnables

import adcallback.LoadCallback
import adrequest.AdRequestHolder
import android.content.Context
import com.google.android.gms.internal.ads.jc

class DeferredRunnable(
    val context: Context,
    val request: AdRequestHolder,
    val callback: LoadCallback,
    val kind: Int,
    val retried: Boolean,
) : Runnable {
    override fun run() = jc(0, context, request.request).m(callback)
}
