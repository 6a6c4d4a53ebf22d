// Stand-in for the app's common library (published only as .aar).
package common

import android.app.LocaleManager
import android.content.Context

class PendingWork(private val work: Runnable) {
    companion object {
        fun process(work: PendingWork) = work.work.run()
    }
}

/** Whether a subject is available; subjects are added as they become available. */
object StatusCheck {
    val available: MutableSet<Any?> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun isAvailable(subject: Any?) = subject in available
}

class StatusQuery(val subject: Any?, val listener: Listener) {
    fun interface Listener {
        fun onResult(available: Boolean)
    }
}

object LocaleUtils {
    /** The locale the app was set to, null when it has none. */
    fun getAppLocale(context: Context): String? =
        context.getSystemService(LocaleManager::class.java)?.applicationLocales?.get(0)?.toString()
}
