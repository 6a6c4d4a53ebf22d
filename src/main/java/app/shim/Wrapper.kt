/*
 * Adapts one object to many unrelated callback, listener and provider interfaces, with the integer
 * kind fixed at construction deciding which of them apply. Each constructor stores one target in
 * delegate: a web view, an analytics config, a dialog URI, a referrer client, a header array or a
 * weakly held observer. Later calls cast delegate back without checks, so a method that does not
 * match the stored target fails with a ClassCastException. toString, get and the single-Int
 * constructor switch on kind, while the other methods assume their own target. The companion
 * object adds a static ad-loading entry point and forActivity, which finds or creates a headless
 * lifecycle fragment and wraps its stop observer.
 */
package app.shim

import adcallback.LoadCallback
import adrequest.AdRequestHolder
import adsclient.FlagRegistry
import adsutil.AdExecutors
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import api.ApiDescriptor
import api.ApiError
import apiinternal.ApiClientImpl
import apiinternal.ClientState
import apiinternal.ConnectingState
import apiinternal.LifecycleFragment
import apiinternal.LifecycleFragmentImpl
import apiinternal.LifecycleObserverOnStop
import apiinternal.RemoteOperation
import apiinternal.SupportLifecycleFragmentImpl
import appevents.EventStore
import appset.AppSetIdClient
import barcode.BarcodeEncoder
import binder.ProxyBase
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.internal.ads.H7
import com.google.android.gms.internal.ads.Lw
import com.google.android.gms.internal.ads.M7
import com.google.android.gms.internal.ads.b5
import com.google.android.gms.internal.ads.jc
import com.google.android.gms.internal.ads.jx
import com.google.android.gms.internal.ads.k8
import com.google.android.gms.internal.ads.uj
import com.google.android.gms.internal.ads.vC
import com.google.android.gms.internal.measurement.S1_2
import com.google.common.io.BaseEncoding
import com.google.firebase.firestore.r_2
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.EAN13Writer
import com.posthog.android.PostHogAndroidConfig
import connection.ConnectionOutcome
import consent.FormFailure
import consent.FormLoadFailureListener
import consent.FormLoadSuccessListener
import consent.LoadedForm
import safety.CrashGuard
import fbinternal.DialogHosts
import fbinternal.GamingDialog
import fbinternal.Utility
import fbsdk.SdkContext
import io.grpc.Metadata
import io.perfmark.PerfMark
import gmsclient.ApiCall
import gmsclient.RemoteService
import gmsclient.ServiceClient
import io.flutter.plugins.googlemobileads.usermessagingplatform.a_2
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.EnumMap
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import logging.Logger
import provider.BoundValue
import provider.CachedValue
import provider.Checks
import provider.Defaults
import provider.LazySource
import provider.Source
import provider.ValueHolder
import provider.ValueSource
import referrer.ReferrerClient
import rpcinternal.HeaderListBuilder
import rpcinternal.TransportHolder
import rpcinternal.TransportListener
import runnables.DeferredRunnable
import service.BaseClient
import service.LogData
import serviceclient.LoggingClient
import serviceclient.LoggingServiceProxy
import taskutil.Operations
import tasks.AsyncOperation
import tasks.CompletionListener
import tasks.CompletionSource
import tasks.ContinuationStep
import transport.ClientStream
import transport.StreamState

// One class serving many small callback roles; `kind` selects the role and `delegate` holds its target.
open class Wrapper :
    Lw,
    Logger,
    ClientState,
    CompletionListener,
    RemoteOperation,
    BarcodeEncoder,
    TransportListener,
    ContinuationStep,
    LazySource,
    FormLoadSuccessListener,
    FormLoadFailureListener,
    ValueSource {

    /**
     * Role selector set once at construction. toString acts on it only for 22, get branches on 23
     * and 26, and the single-Int constructor picks the EAN-13 writer for 14.
     */
    val kind: Int
    /**
     * Role target, mutable because takeStream clears it after handing the stream out, and because
     * the kind-only constructor leaves it for the caller to assign.
     */
    var delegate: Any? = null

    /**
     * Sets only kind and leaves delegate null, so delegate must be assigned before any method that
     * casts it.
     */
    constructor(kind: Int, unused: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 9 holds the observer through a weak reference, so this wrapper does not keep it alive,
     * and addStopCallback fails once the observer has been collected.
     */
    constructor(observer: LifecycleObserverOnStop) {
        kind = 9
        delegate = WeakReference(observer)
    }

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Kind 14 gets the EAN-13 writer that encode uses. Every other kind gets an empty set backed
     * by a WeakHashMap, whose elements drop out once nothing else holds them strongly.
     */
    constructor(kind: Int) {
        this.kind = kind
        delegate = when (kind) {
            14 -> EAN13Writer()
            else -> Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
        }
    }

    /**
     * Kind 0 keeps the web view as delegate, and M7.a receives its context before the flag
     * registry is read.
     */
    constructor(webView: WebView) {
        kind = 0
        delegate = webView
        M7.a(webView.context)
        val registry = FlagRegistry.instance
        // Flag values are read but not used here.
        registry.flags.read(M7.R8) as Int
        registry.flags.read(M7.S8) as Boolean
    }

    /**
     * Kind 5 keeps the config so that log checks its debug flag on every call.
     */
    constructor(config: PostHogAndroidConfig) {
        kind = 5
        delegate = config
    }

    /**
     * Kind 3 builds the dialog URI once and stores it as delegate. A null parameter bundle is
     * replaced by an empty one, so the URI builder always receives a bundle.
     */
    constructor(action: String?, parameters: Bundle?) {
        kind = 3
        var bundle = parameters
        if (bundle == null) {
            bundle = Bundle()
        }
        val dialogs = GamingDialog.values()
        val names = ArrayList<Any?>(dialogs.size)
        for (dialog in dialogs) {
            names.add(dialog.rawValue)
        }
        // An action that equals the raw value of any GamingDialog entry gets host fb.gg and path
        // /dialog/<action>. Any other action uses the dialog authority and puts the SDK's API
        // version before /dialog/<action>.
        val uri: Uri = if (names.contains(action)) {
            Utility.buildUri(bundle, "fb.gg", "/dialog/" + action)
        } else {
            Utility.buildUri(bundle, DialogHosts.dialogAuthority(), SdkContext.graphApiVersion() + "/dialog/" + action)
        }
        delegate = uri
    }

    constructor(client: ReferrerClient, store: EventStore) {
        kind = 4
        delegate = client
    }

    /**
     * Kind 22 copies the builder's names and values, which alternate, into a String array.
     * Collection.toArray returns a new array, so later builder changes do not reach toString.
     */
    constructor(builder: HeaderListBuilder) {
        kind = 22
        val entries = builder.namesAndValues
        delegate = entries.toArray(arrayOfNulls<String>(entries.size))
    }

    override fun onConnected(bundle: Bundle?) {
    }

    /**
     * Disconnects every client in the map, then resets the host client's validated scopes to an
     * empty set.
     */
    override fun begin() {
        val client = delegate as ApiClientImpl
        for (apiClient in client.clients.values) {
            apiClient.disconnect()
        }
        client.hostClient.validatedScopes = Collections.emptySet()
    }

    override fun encode(contents: String?, format: Int, hints: EnumMap<*, *>?): BitMatrix {
        // Only format 15 is accepted, and any other value throws before the writer is touched. For
        // example, the 12-digit code 036000291452 is padded to 0036000291452 and encoded as
        // EAN-13.
        if (format != 15) {
            throw IllegalArgumentException("Can only encode UPC-A, but got " + FormatNames.of(format))
        }
        // UPC-A is written as EAN-13 with a leading zero.
        val padded = "0" + contents
        // The padded string is encoded as EAN-13 at its least width and height.
        return (delegate as EAN13Writer).encode(padded, BarcodeFormat.EAN_13, 0, 0, hints as Map<EncodeHintType, *>?)
    }

    override fun onConnectionFailed(result: ConnectionOutcome?, api: ApiDescriptor?, isRequired: Boolean) {
    }

    /**
     * Casts the result to AdPayload and passes the wrapped value to the delegate while holding the
     * delegate's monitor, the same lock r takes, so calls to e and r on one delegate never
     * overlap.
     */
    override fun e(result: Any?) {
        val target: vC = delegate as uj
        val payload = result as AdPayload
        synchronized(target) {
            target.f1(b5(payload, 27))
        }
    }

    /**
     * Sends the stored LogData to the logging service as a one-way binder transaction, then
     * completes the source with null without waiting for any reply.
     */
    override fun run(client: Any?, completion: Any?) {
        val baseClient: BaseClient = client as LoggingClient
        val source = completion as CompletionSource
        val proxy: ProxyBase = baseClient.service() as LoggingServiceProxy
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.descriptor)
        // The parcel carries an int presence marker first: 0 for null data, or 1 followed by the
        // data's own parcel form. The receiving side has to read them in that order.
        val data = delegate as LogData?
        if (data == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            data.writeToParcel(parcel, 0)
        }
        // The finally block recycles the parcel even if transact throws. In that case setResult is
        // skipped and the exception propagates to the caller.
        try {
            // One-way call with transaction code 1.
            proxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
        source.setResult(null)
    }

    /**
     * Under the client's lock, replaces the state with a new ConnectingState built from the
     * client's settings, starts it, and wakes every waiter on the condition. All of this happens
     * before the lock is released, so woken threads see the new state once they reacquire it.
     */
    override fun connect() {
        val client = delegate as ApiClientImpl
        client.lock.lock()
        try {
            client.state = ConnectingState(
                client,
                client.clientSettings,
                client.apiFlags,
                client.context,
                client.availability,
                client.lock,
                client.looper,
            )
            client.state.begin()
            client.condition.signalAll()
        } finally {
            client.lock.unlock()
        }
    }

    /**
     * Successful or canceled tasks pass through unchanged. For a failed task with an ApiError,
     * codes 43001, 43002, 43003 and 17 start a new fetchIdInfo, 43000 and 15 become failed
     * operations with a readable message, and any other code or exception type returns the
     * original task. For example, code 15 yields the timeout message.
     */
    override fun then(task: AsyncOperation): Any? {
        var result: AsyncOperation = task
        if (!task.isSuccessful && !task.isCanceled) {
            val exception = task.exception
            if (exception is ApiError) {
                val code = exception.status.statusCode
                if (code != 43001 && code != 43002 && code != 43003 && code != 17) {
                    if (code == 43000) {
                        result = Operations.failed(Exception("Failed to get app set ID due to an internal error. Please try again later."))
                    } else if (code == 15) {
                        result = Operations.failed(Exception("The operation to get app set ID timed out. Please try again later."))
                    }
                } else {
                    result = ((delegate as S1_2).x as AppSetIdClient).fetchIdInfo()
                }
            }
        }
        return result
    }

    /**
     * This state rejects every call, so work submitted before a connection exists fails at once.
     */
    override fun execute(call: ApiCall): ApiCall {
        throw IllegalStateException("GoogleApiClient is not connected yet.")
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    /**
     * Reports disconnection as complete, with nothing to release.
     */
    override fun disconnect(): Boolean {
        return true
    }

    /**
     * Reads the debug flag on each call, so changing it on the config takes effect from the next
     * message.
     */
    override fun log(message: String) {
        if ((delegate as PostHogAndroidConfig).debug) {
            println(message)
        }
    }

    /**
     * Hands the stream out once: delegate is cleared, so a second call returns null and the first
     * caller is left holding the only reference.
     */
    fun takeStream(): InputStream? {
        val stream = delegate as InputStream?
        delegate = null
        return stream
    }

    /**
     * Handles the referrer setup result. Code 0 reads the referrer and may store it, code 2 only
     * marks the referrer as updated, and any other code writes nothing. After that the connection
     * is ended.
     */
    fun onSetupFinished(responseCode: Int) {
        // Returns at once for an object CrashGuard marks as crashing. Any throwable below goes to
        // handleThrowable instead of propagating.
        if (CrashGuard.isObjectCrashing(this)) {
            return
        }
        val client = delegate as ReferrerClient
        try {
            if (responseCode != 0) {
                if (responseCode == 2) {
                    SdkContext.applicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit()
                        .putBoolean("is_referrer_updated", true).apply()
                }
            } else {
                val details: ReferrerDetails
                try {
                    // A RemoteException returns straight away, skipping both the
                    // is_referrer_updated flag and endConnection.
                    details = client.installReferrer()
                } catch (e: RemoteException) {
                    return
                }
                val referrer = details.a.getString("install_referrer")
                // The substring tests are case-sensitive because ignoreCase is false. For example,
                // "utm_source=FB" matches neither and is not stored.
                if (referrer != null && (referrer.contains("fb", false) || referrer.contains("facebook", false))) {
                    SdkContext.applicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit()
                        .putString("install_referrer", referrer).apply()
                }
                // The flag is set after the optional referrer write on every path where the
                // details were read, whether or not a referrer matched.
                SdkContext.applicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("is_referrer_updated", true).apply()
            }
            // Failures from endConnection are swallowed here, so they never reach CrashGuard.
            try {
                client.endConnection()
            } catch (e: Exception) {
            }
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(this, e)
        }
    }

    /**
     * Bridges a finished task into a coroutine. An exception resumes with failure, a canceled task
     * with no exception cancels the continuation, and otherwise the continuation resumes with the
     * task's result. Because the exception is checked first, a canceled task that also reports an
     * exception resumes with failure.
     */
    override fun onComplete(task: AsyncOperation) {
        val exception = task.exception
        val continuation = delegate as CancellableContinuation<Any?>
        if (exception == null) {
            if (task.isCanceled) {
                continuation.cancel(null)
            } else {
                continuation.resumeWith(Result.success(task.result))
            }
        } else {
            continuation.resumeWith(Result.failure(exception))
        }
    }

    override fun onConsentFormLoadFailure(error: FormFailure) {
        (delegate as a_2).onConsentFormDismissed(error)
    }

    /**
     * Publishes the loaded form through the shared AtomicReference, so another thread can read it
     * without taking a lock.
     */
    override fun onConsentFormLoadSuccess(form: LoadedForm) {
        (delegate as AtomicReference<Any?>).set(form)
    }

    /**
     * Adds the registration under the observer's monitor. It throws IllegalStateException if the
     * weakly held observer has already been collected.
     */
    fun addStopCallback(registration: r_2) {
        val observer = (delegate as WeakReference<*>).get() as LifecycleObserverOnStop?
            ?: throw IllegalStateException("The target activity has already been GC'd")
        synchronized(observer) {
            observer.callbacks.add(registration)
        }
    }

    override fun transportInUse(inUse: Boolean) {
        val holder = delegate as TransportHolder
        holder.inUseTracker.updateInUse(holder.transport, inUse)
    }

    /**
     * Works like e, but wraps the error's message, which may be null, and delivers it under the
     * same delegate monitor.
     */
    override fun r(error: Throwable) {
        val target: vC = delegate as uj
        val message = error.message
        synchronized(target) {
            target.f1(jx(message, 10))
        }
    }

    /**
     * The path is "/" plus the method's full name. With a payload, the stream switches to GET and
     * the payload is appended Base64-encoded as the query, so bytes {1, 2, 3} give "?AQID".
     */
    fun writeHeaders(headers: Metadata, payload: ByteArray?) {
        PerfMark.startTask("Wrapper.writeHeaders")
        try {
            var path = "/" + (delegate as ClientStream).method.fullName
            if (payload != null) {
                (delegate as ClientStream).useGet = true
                path = path + "?" + BaseEncoding.base64().encode(payload)
            }
            // Starts the stream while holding the transport state's lock, so the start cannot
            // interleave with other code that locks the same state.
            synchronized((delegate as ClientStream).transportState.lock) {
                StreamState.start((delegate as ClientStream).transportState, headers, path)
            }
        } finally {
            // Stopping the task in finally keeps PerfMark's start and stop calls paired even if
            // starting the stream throws.
            PerfMark.stopTask("Wrapper.writeHeaders")
        }
    }

    /**
     * DeadObjectException is declared because a binder call to a remote process that has died
     * raises it.
     */
    @Throws(DeadObjectException::class)
    fun getService(): RemoteService {
        return (delegate as ServiceClient).service() as RemoteService
    }

    /**
     * Kind 22 prints one "name: value" line per pair, so ["a", "1", "b", "2"] gives "a: 1\nb:
     * 2\n". A trailing unpaired name is dropped because count is size / 2. Every other kind falls
     * back to the default Object string.
     */
    override fun toString(): String {
        when (kind) {
            22 -> {
                val builder = StringBuilder()
                // Names and values alternate in the array.
                val pairs = delegate as Array<String?>
                val count = pairs.size / 2
                for (i in 0 until count) {
                    var index = i * 2
                    var value: String? = null
                    builder.append(if (index >= 0 && index < pairs.size) pairs[index] else null)
                    builder.append(": ")
                    if (++index >= 0 && index < pairs.size) {
                        value = pairs[index]
                    }
                    builder.append(value)
                    builder.append("\n")
                }
                return builder.toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Kind 23 wraps the delegate's inner holder in a CachedValue. Kind 26 binds the delegate
     * Wrapper to Defaults.component after Checks.checkNotNull on it. Any other kind reads from the
     * delegate as a Source and throws IllegalStateException if delegate is null.
     */
    override fun get(): Any? {
        when (kind) {
            23 -> return CachedValue((delegate as ValueHolder).inner as ValueHolder)
            26 -> {
                val component = Defaults.component
                Checks.checkNotNull(component)
                return BoundValue(delegate as Wrapper, component)
            }
            else -> {
                val source = delegate as Source? ?: throw IllegalStateException()
                return source.get()
            }
        }
    }

    companion object {
        /**
         * When both k8.j.r() and the M7.xa flag read true, a DeferredRunnable built with the
         * constant 3 is queued on the background executor and the method returns at once.
         * Otherwise the request goes straight to jc(...).m(callback).
         */
        @JvmStatic
        fun loadAd(context: Context, request: AdRequestHolder, callback: LoadCallback) {
            M7.a(context)
            if (k8.j.r() as Boolean) {
                val flag: H7 = M7.xa
                if (FlagRegistry.instance.flags.read(flag) as Boolean) {
                    AdExecutors.background.execute(DeferredRunnable(context, request, callback, 3, false))
                    return
                }
            }
            jc(0, context, request.request).m(callback)
        }

        /**
         * Returns a Wrapper around the activity's stop observer, creating the fragment and the
         * observer on first use. Locking on the activity makes concurrent calls for one activity
         * share a single fragment and observer.
         */
        @JvmStatic
        fun forActivity(activity: Activity): Wrapper {
            val observer = synchronized(activity) {
                val fragment: LifecycleFragment
                // A FragmentActivity uses the support fragment manager, and any other activity
                // uses the platform one. Both branches try the weak per-activity cache first, then
                // the fragment tag, then create a new fragment.
                if (activity is FragmentActivity) {
                    val registry = SupportLifecycleFragmentImpl.fragmentsByActivity
                    val reference = registry.get(activity)
                    val cached = reference?.get() as SupportLifecycleFragmentImpl?
                    if (cached != null) {
                        fragment = cached
                    } else {
                        var created: SupportLifecycleFragmentImpl?
                        try {
                            created = activity.supportFragmentManager
                                .findFragmentByTag("SupportLifecycleFragmentImpl") as SupportLifecycleFragmentImpl?
                        } catch (e: ClassCastException) {
                            throw IllegalStateException(
                                "Fragment with tag SupportLifecycleFragmentImpl is not a SupportLifecycleFragmentImpl",
                                e,
                            )
                        }
                        // A fragment that is being removed is replaced. The new fragment is cached
                        // at once because the commit runs asynchronously and findFragmentByTag
                        // would not see it yet. commitAllowingStateLoss lets the add go through
                        // even after the activity has saved its state.
                        if (created == null || created.isRemoving) {
                            created = SupportLifecycleFragmentImpl()
                            activity.supportFragmentManager.beginTransaction()
                                .add(created, "SupportLifecycleFragmentImpl").commitAllowingStateLoss()
                        }
                        registry.put(activity, WeakReference(created))
                        fragment = created
                    }
                } else {
                    val registry = LifecycleFragmentImpl.fragmentsByActivity
                    val reference = registry.get(activity)
                    val cached = reference?.get() as LifecycleFragmentImpl?
                    if (cached != null) {
                        fragment = cached
                    } else {
                        var created: LifecycleFragmentImpl?
                        try {
                            created = activity.fragmentManager.findFragmentByTag("LifecycleFragmentImpl") as LifecycleFragmentImpl?
                        } catch (e: ClassCastException) {
                            throw IllegalStateException(
                                "Fragment with tag LifecycleFragmentImpl is not a LifecycleFragmentImpl",
                                e,
                            )
                        }
                        if (created == null || created.isRemoving) {
                            created = LifecycleFragmentImpl()
                            activity.fragmentManager.beginTransaction().add(created, "LifecycleFragmentImpl")
                                .commitAllowingStateLoss()
                        }
                        registry.put(activity, WeakReference(created))
                        fragment = created
                    }
                }
                // The observer is registered on the fragment under a fixed key, so later calls
                // reuse it and its callback list, while a newly created observer starts with an
                // empty list.
                var stopObserver = fragment.getCallbackOrNull(
                    LifecycleObserverOnStop::class.java,
                    "LifecycleObserverOnStop",
                ) as LifecycleObserverOnStop?
                if (stopObserver == null) {
                    stopObserver = LifecycleObserverOnStop(fragment)
                    stopObserver.callbacks = ArrayList()
                    fragment.addCallback("LifecycleObserverOnStop", stopObserver)
                }
                stopObserver
            }
            return Wrapper(observer)
        }
    }
}
