// Stand-in for Play services' internal client and lifecycle classes (served only as .aar).
package apiinternal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import api.ApiClient
import api.ApiDescriptor
import com.google.firebase.firestore.r_2
import connection.ConnectionOutcome
import gmsclient.ApiCall
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock

/** One state of [ApiClientImpl]. */
interface ClientState {
    fun begin()
    fun onConnected(bundle: Bundle?) {}
    fun onConnectionFailed(result: ConnectionOutcome?, api: ApiDescriptor?, isRequired: Boolean) {}
    fun onConnectionSuspended(cause: Int) {}
    fun connect() {}
    fun execute(call: ApiCall): ApiCall = call
    fun disconnect(): Boolean = false
}

class HostClient {
    var validatedScopes: Set<Any?> = emptySet()
}

class ApiClientImpl(
    val clients: Map<Any, ApiClient>,
    val context: Context?,
    val looper: Looper?,
    val clientSettings: Any? = null,
    val apiFlags: Any? = null,
    val availability: Any? = null,
) {
    val hostClient = HostClient()
    val lock = ReentrantLock()
    val condition = lock.newCondition()
    lateinit var state: ClientState
}

/** The state in which every client is asked to connect. */
class ConnectingState(
    val client: ApiClientImpl,
    val clientSettings: Any?,
    val apiFlags: Any?,
    val context: Context?,
    val availability: Any?,
    val lock: ReentrantLock,
    val looper: Looper?,
) : ClientState {
    override fun begin() = client.clients.values.forEach { it.connect() }
}

fun interface RemoteOperation {
    fun run(client: Any?, completion: Any?)
}

/** A fragment that keeps named callbacks and stops them with itself. */
interface LifecycleFragment {
    fun getCallbackOrNull(type: Class<*>, key: String): Any?
    fun addCallback(key: String, callback: Any)
}

class CallbackMap : LifecycleFragment {
    private val callbacks = HashMap<String, Any>()

    override fun getCallbackOrNull(type: Class<*>, key: String): Any? = type.cast(callbacks[key])

    override fun addCallback(key: String, callback: Any) {
        callbacks[key] = callback
    }

    fun stop() = callbacks.values.forEach { (it as? LifecycleObserverOnStop)?.onStop() }
}

class LifecycleFragmentImpl(private val map: CallbackMap = CallbackMap()) :
    android.app.Fragment(), LifecycleFragment by map {
    override fun onStop() {
        super.onStop()
        map.stop()
    }

    companion object {
        val fragmentsByActivity = WeakHashMap<Activity, WeakReference<*>>()
    }
}

class SupportLifecycleFragmentImpl(private val map: CallbackMap = CallbackMap()) :
    androidx.fragment.app.Fragment(), LifecycleFragment by map {
    override fun onStop() = map.stop()

    companion object {
        val fragmentsByActivity = WeakHashMap<Activity, WeakReference<*>>()
    }
}

/** Runs and drops the registered callbacks when its fragment stops. */
class LifecycleObserverOnStop(val fragment: LifecycleFragment) {
    lateinit var callbacks: MutableList<r_2>

    fun onStop() {
        val due = synchronized(this) { ArrayList(callbacks).also { callbacks.clear() } }
        due.forEach { it.run() }
    }
}
