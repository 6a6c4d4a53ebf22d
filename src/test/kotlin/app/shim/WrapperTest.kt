/*
 * Tests Wrapper, which takes many constructor shapes, often an object plus an integer, and acts
 * out a different role for each one: barcode encoding, dialog URIs, install referrer storage,
 * debug logging, activity stop callbacks, API client states, task and coroutine results, stream
 * and value handling. Each test builds its own input and asserts what Wrapper returns or changes.
 * Some tests change state that later code can see: the app's SharedPreferences, System.out and
 * static fields such as Defaults.component and the k8 and M7 flags.
 */
package app.shim

import adrequest.AdRequestHolder
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import api.ApiClient
import api.ApiError
import api.Status
import apiinternal.ApiClientImpl
import apiinternal.ConnectingState
import appset.AppSetIdClient
import com.google.android.gms.internal.ads.M7
import com.google.android.gms.internal.ads.b5
import com.google.android.gms.internal.ads.jx
import com.google.android.gms.internal.ads.k8
import com.google.android.gms.internal.ads.uj
import com.google.android.gms.internal.measurement.S1_2
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.r_2
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.UPCAWriter
import com.posthog.android.PostHogAndroidConfig
import consent.FormFailure
import consent.LoadedForm
import io.flutter.plugins.googlemobileads.usermessagingplatform.a_2
import io.grpc.Metadata
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import provider.BoundValue
import provider.CachedValue
import provider.Defaults
import provider.ValueHolder
import referrer.ReferrerClient
import rpcinternal.HeaderListBuilder
import rpcinternal.InUseTracker
import rpcinternal.TransportHolder
import safety.CrashGuard
import service.LogData
import serviceclient.LoggingClient
import serviceclient.LoggingService
import serviceclient.LoggingServiceProxy
import tasks.AsyncOperation
import tasks.CompletionSource
import transport.ClientStream
import transport.MethodDescriptor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(org.robolectric.RobolectricTestRunner::class)
class WrapperTest {
    /**
     * This is read on each use, so it always returns the application that Robolectric sets up for
     * the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun encodesUpcAAndRejectsOtherFormats() {
        val grid = Wrapper(14).encode("03600029145", 15, null)
        // The grid must equal zxing's own UPC-A encoding at zero width and height.
        assertEquals(UPCAWriter().encode("03600029145", BarcodeFormat.UPC_A, 0, 0), grid)
        // Format 8 is EAN_13 in FormatNames' numbering, and the error message must carry that
        // name. Any format other than UPC-A throws.
        val error = assertThrows(IllegalArgumentException::class.java) { Wrapper(14).encode("03600029145", 8, null) }
        assertEquals("Can only encode UPC-A, but got EAN_13", error.message)
    }

    @Test
    fun buildsDialogUris() {
        val parameters = Bundle().apply { putString("to", "42") }
        // The parameters become the query string. With null parameters, the feed dialog gets a
        // versioned path and no query.
        assertEquals(Uri.parse("https://fb.gg/dialog/share?to=42"), Wrapper("share", parameters).delegate)
        assertEquals(Uri.parse("https://m.facebook.com/v17.0/dialog/feed"), Wrapper("feed", null).delegate)
    }

    @Test
    fun storesOnlyTrackedInstallReferrers() {
        val preferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
        // A null referrer with response 0 stores nothing and leaves the client connected. The runs
        // below that do have a referrer leave their clients disconnected.
        val unavailable = ReferrerClient(null)
        Wrapper(unavailable, appevents.EventStore()).onSetupFinished(0)
        assertFalse(preferences.contains("is_referrer_updated"))
        assertTrue(unavailable.connected)

        // This referrer still sets is_referrer_updated, but it is not stored as install_referrer.
        val other = ReferrerClient("utm_source=google")
        Wrapper(other, appevents.EventStore()).onSetupFinished(0)
        assertTrue(preferences.getBoolean("is_referrer_updated", false))
        assertFalse(preferences.contains("install_referrer"))
        assertFalse(other.connected)

        // Of the referrer strings used here, only this one is stored under install_referrer.
        Wrapper(ReferrerClient("utm_source=fb_ads"), appevents.EventStore()).onSetupFinished(0)
        assertEquals("utm_source=fb_ads", preferences.getString("install_referrer", null))

        // Clearing the preferences first shows that response code 2 sets only the flag, even for
        // the referrer that was stored above.
        preferences.edit().clear().commit()
        Wrapper(ReferrerClient("utm_source=fb_ads"), appevents.EventStore()).onSetupFinished(2)
        assertTrue(preferences.getBoolean("is_referrer_updated", false))
        assertFalse(preferences.contains("install_referrer"))
    }

    @Test
    fun crashingWrapperIgnoresCallbacks() {
        val preferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
        val wrapper = Wrapper(ReferrerClient("fb"), appevents.EventStore())
        // After CrashGuard records a throwable for this wrapper, onSetupFinished(2), which
        // otherwise sets the flag, writes nothing.
        CrashGuard.handleThrowable(wrapper, Error())
        wrapper.onSetupFinished(2)
        assertFalse(preferences.contains("is_referrer_updated"))
    }

    @Test
    fun logsOnlyInDebug() {
        val config = PostHogAndroidConfig("key")
        val out = ByteArrayOutputStream()
        val original = System.out
        // Output is captured with autoflush, and the finally block restores System.out, so a
        // failing call cannot leave output redirected.
        System.setOut(PrintStream(out, true))
        try {
            Wrapper(config).log("hidden")
            config.debug = true
            // Only the wrapper made after debug becomes true prints, so the capture holds exactly
            // one line.
            Wrapper(config).log("shown")
        } finally {
            System.setOut(original)
        }
        assertEquals("shown\n", out.toString())
    }

    @Test
    fun runsStopCallbacksWhenTheActivityStops() {
        // Both activity types are tried. One callback is added before the main looper idles and
        // one after, and both registrations must be inactive once the activity stops.
        for (type in listOf(Activity::class.java, FragmentActivity::class.java)) {
            val controller = Robolectric.buildActivity(type).setup()
            val first = ListenerRegistration()
            val second = ListenerRegistration()
            Wrapper.forActivity(controller.get()).addStopCallback(r_2(first))
            shadowOf(Looper.getMainLooper()).idle()
            Wrapper.forActivity(controller.get()).addStopCallback(r_2(second))
            controller.pause().stop()
            assertFalse(first.active || second.active)
        }
        // With a cleared reference there is no activity, and adding a callback throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Wrapper(WeakReference<Any>(null), 9).addStopCallback(r_2(ListenerRegistration())) }
    }

    @Test
    fun printsHeaderPairs() {
        // Five entries make two full pairs. The odd trailing name is not printed.
        val builder = HeaderListBuilder().apply { namesAndValues.addAll(listOf("a", "1", "b", "2", "c")) }
        assertEquals("a: 1\nb: 2\n", Wrapper(builder).toString())
    }

    @Test
    fun movesApiClientBetweenStates() {
        val clients = mapOf<Any, ApiClient>(1 to ApiClient(), 2 to ApiClient())
        val client = ApiClientImpl(clients, context, Looper.getMainLooper())
        client.hostClient.validatedScopes = setOf("scope")
        clients.values.forEach { it.connect() }
        val state = Wrapper(client, 0)
        // begin disconnects every client and empties the host client's validated scopes.
        state.begin()
        assertTrue(clients.values.none { it.connected } && client.hostClient.validatedScopes.isEmpty())
        // connect moves the client into ConnectingState and connects every client.
        state.connect()
        assertTrue(client.state is ConnectingState && clients.values.all { it.connected })
        // Executing a call while still connecting throws, and disconnect then returns true.
        assertThrows(IllegalStateException::class.java) { state.execute(gmsclient.ApiCall()) }
        assertTrue(state.disconnect())
    }

    @Test
    fun mapsAppSetIdFailures() {
        val step = Wrapper(S1_2(AppSetIdClient("id-1")), 0)
        fun failed(code: Int) = CompletionSource().apply { setException(ApiError(Status(code))) }.task
        val done = CompletionSource().apply { setResult("id-0") }.task
        // An already successful task comes back as the same object.
        assertSame(done, step.then(done))
        // Code 17 falls back to the client's own app set ID. Codes 43000 and 15 become
        // internal-error and timeout messages, and any other code, such as 8, returns the task
        // unchanged.
        assertEquals("id-1", (step.then(failed(17)) as AsyncOperation).result)
        assertEquals("Failed to get app set ID due to an internal error. Please try again later.", (step.then(failed(43000)) as AsyncOperation).exception!!.message)
        assertEquals("The operation to get app set ID timed out. Please try again later.", (step.then(failed(15)) as AsyncOperation).exception!!.message)
        val other = failed(8)
        assertSame(other, step.then(other))
    }

    @Test
    fun sendsLogDataThroughTheService() {
        val service = LoggingService()
        val source = CompletionSource()
        // run delivers the log data to the service exactly once and completes the source
        // successfully.
        Wrapper(LogData("started"), 0).run(LoggingClient(service), source)
        assertEquals("started", service.received.single()!!.message)
        assertTrue(source.task.isSuccessful)
        // getService returns the service wrapped in a LoggingServiceProxy.
        assertTrue(Wrapper(LoggingClient(service), 0).getService() is LoggingServiceProxy)
    }

    @Test
    fun handsAdResultsToTheTarget() {
        val target = uj()
        // e hands the payload on, so target.value becomes a b5 with code 27. r passes the
        // exception's message into a jx.
        Wrapper(target, 0).e(AdPayload())
        assertEquals(27, (target.value as b5).code)
        Wrapper(target, 0).r(Exception("timeout"))
        assertEquals("timeout", (target.value as jx).message)
    }

    @Test
    fun loadsAdsOnTheCallingThreadUnlessBothFlagsAreSet() {
        Wrapper(WebView(context))
        val codes = ArrayList<Int>()
        // With neither flag set, the callback has already run with code 3 by the time loadAd
        // returns.
        Wrapper.loadAd(context, AdRequestHolder("request")) { codes.add(it) }
        assertEquals(listOf(3), codes)

        // Once both k8.j and the M7.xa flag are true, the callback runs on another thread. The
        // latch waits up to five seconds for it.
        k8.j.value = true
        adsclient.FlagRegistry.instance.flags.values[M7.xa] = true
        val loaded = CountDownLatch(1)
        val thread = AtomicReference<Thread>()
        Wrapper.loadAd(context, AdRequestHolder("request")) { thread.set(Thread.currentThread()); loaded.countDown() }
        assertTrue(loaded.await(5, TimeUnit.SECONDS))
        assertNotSame(Thread.currentThread(), thread.get())
    }

    @Test
    fun reportsTransportUse() {
        val tracker = InUseTracker()
        val wrapper = Wrapper(TransportHolder("transport", tracker), 0)
        // true adds the holder's transport name to tracker.inUse, and false removes it.
        wrapper.transportInUse(true)
        assertEquals(setOf("transport"), tracker.inUse)
        wrapper.transportInUse(false)
        assertTrue(tracker.inUse.isEmpty())
    }

    @Test
    fun resumesCoroutinesWithTaskResults() {
        fun await(source: CompletionSource) = runBlocking {
            // The Wrapper completes the continuation when the task finishes: a result is returned,
            // an exception is rethrown as is, and a cancelled task ends in CancellationException.
            suspendCancellableCoroutine<Any?> { source.task.addOnCompleteListener(Wrapper(it, 0)) }
        }
        assertEquals("id", await(CompletionSource().apply { setResult("id") }))
        assertThrows(IllegalStateException::class.java) { await(CompletionSource().apply { setException(IllegalStateException()) }) }
        assertThrows(CancellationException::class.java) { await(CompletionSource().apply { cancel() }) }
    }

    @Test
    fun passesConsentFormResults() {
        val listener = a_2()
        val failure = FormFailure("no network")
        // The failure object itself reaches the listener, and a loaded form is put into the
        // AtomicReference unchanged.
        Wrapper(listener, 0).onConsentFormLoadFailure(failure)
        assertSame(failure, listener.error)
        val form = LoadedForm()
        val reference = AtomicReference<Any?>()
        Wrapper(reference, 0).onConsentFormLoadSuccess(form)
        assertSame(form, reference.get())
    }

    @Test
    fun startsGetCallsWithThePayloadInTheQuery() {
        val headers = Metadata()
        val stream = ClientStream(MethodDescriptor("logs.Service/Write"))
        // With a payload, the bytes are appended to the method path after '?' and the stream
        // switches to GET. Without one, the path stays bare, the same headers object is kept and
        // GET stays off.
        Wrapper(stream, 0).writeHeaders(headers, byteArrayOf(1, 2, 3))
        assertEquals("/logs.Service/Write?AQID", stream.transportState.path)
        assertTrue(stream.useGet)
        val plain = ClientStream(MethodDescriptor("logs.Service/Write"))
        Wrapper(plain, 0).writeHeaders(headers, null)
        assertEquals("/logs.Service/Write", plain.transportState.path)
        assertSame(headers, plain.transportState.headers)
        assertFalse(plain.useGet)
    }

    @Test
    fun providesValuesByKind() {
        val inner = ValueHolder("value")
        // Integer 23 wraps the holder in a CachedValue that keeps the inner holder.
        assertSame(inner, (Wrapper(ValueHolder(inner), 23).get() as CachedValue).holder)
        val source = Wrapper(Wrapper(ValueHolder(inner), 23), 0)
        // Integer 26 throws NullPointerException until Defaults.component is set, then returns a
        // BoundValue carrying it. Defaults.component stays set after this test.
        assertThrows(NullPointerException::class.java) { Wrapper(source, 26).get() }
        Defaults.component = "component"
        assertEquals("component", (Wrapper(source, 26).get() as BoundValue).component)
        // Integer 0 over a 23 wrapper yields that wrapper's CachedValue, while a null source with
        // 0 throws IllegalStateException.
        assertTrue(source.get() is CachedValue)
        assertThrows(IllegalStateException::class.java) { Wrapper(null, 0).get() }
    }

    @Test
    fun handsOutTheStreamOnce() {
        val stream = ByteArrayInputStream(byteArrayOf(1))
        val wrapper = Wrapper(stream, 0)
        // The first takeStream returns the stream and later calls return null, so the stream is
        // handed out once.
        assertSame(stream, wrapper.takeStream())
        assertNull(wrapper.takeStream())
    }
}
