/*
 * Tests ActionTask across its constructors. First comes the click path, from ClickHandler through
 * ClickTracking to PredictionStore. Then come event scheduling on transport backends and calls
 * into camera, media, UI, metadata, Firestore and Flutter plugin callbacks. The prediction tests
 * share state: the predictions SharedPreferences, ClickTracking.trackedEvents and ClickHandler's
 * single-thread executor, which click drains before anything is asserted.
 */
package app.tasks

import android.app.Activity
import android.app.LocaleManager
import android.os.LocaleList
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.camera.core.DynamicRange
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.ShaderProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import backends.TransportBackendImpl
import callbacks.ScheduleCallback
import com.adapty.internal.crossplatform.ui.AdaptyUiActivity
import com.adapty.internal.crossplatform.ui.AdaptyUiDialogConfig
import com.adapty.internal.crossplatform.ui.CrossplatformUiHelper
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.firestore.AggregateQuery
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.Query
import com.posthog.android.replay.PostHogReplayIntegration
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore.PigeonFirebaseOptions
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore as Pigeon
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import schedulers.DefaultEventScheduler
import tasks.CompletionSource
import transport.TransportContext
import transport.TransportEvent
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ActionTaskTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * This is opened again on each use, so assertions see the latest writes to PredictionStore's
     * file.
     */
    private val predictions get() = context.getSharedPreferences(PredictionStore.PREFERENCES, 0)

    private fun setLocale(tags: String) {
        // Before this is called in a test, clicks store no prediction, as the first click in
        // predictsEventsForTrackedClicks shows.
        context.getSystemService(LocaleManager::class.java)!!.applicationLocales = LocaleList.forLanguageTags(tags)
    }

    /** Clicks [view] and waits for its prediction to run. */
    private fun click(view: View) {
        view.performClick()
        // The executor has one thread, so this empty task finishes only after the click's
        // ActionTask. get() blocks until then.
        ClickHandler.executor.submit {}.get()
    }

    @Test
    fun predictsEventsForTrackedClicks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val buy = Button(activity).apply { text = "Buy now" }
        val help = Button(activity).apply { text = "Help" }
        activity.setContentView(LinearLayout(activity).apply { addView(buy); addView(help) })
        // Kind 0 scans the activity and gives its tracked views ClickHandlers.
        DispatchTask(ActivityViewScanner(activity), 0).run()

        click(buy)
        // With no English locale set yet, the click saves nothing.
        assertTrue(predictions.all.isEmpty())

        setLocale("en-US")
        click(buy)
        click(help)
        val paths = predictions.all
        // "Buy now" maps to purchase and "Help" to other. The keys are ClickHandler path ids,
        // which begin with the activity's name and a slash.
        assertEquals(setOf("purchase", "other"), paths.values.toSet())
        assertTrue(paths.keys.all { it.startsWith(activity.localClassName + "/") })
        // Only the purchase prediction reaches trackedEvents. The other prediction is saved but
        // not recorded.
        assertEquals(listOf("purchase"), ClickTracking.trackedEvents.map { it.getString("event") })
        assertEquals("Buy now", ClickTracking.trackedEvents.last().getString("button_text"))
    }

    @Test
    fun skipsPredictionWithoutDenseFeatures() {
        setLocale("en-US")
        val handler = ClickHandler(View(context), "CheckoutActivity")
        // An empty JSONObject has no classname, so buildDenseFeatures gives null and nothing is
        // saved for the path.
        ActionTask(JSONObject(), "Buy", handler, "path").run()
        assertNull(predictions.getString("path", null))
    }

    @Test
    fun schedulesEventsOnRegisteredBackends() {
        val scheduler = DefaultEventScheduler(mapOf("cct" to TransportBackendImpl("cct")))
        val errors = ArrayList<Exception?>()
        val callback = ScheduleCallback { errors.add(it) }
        val context = TransportContext("cct")
        ActionTask(scheduler, context, callback, TransportEvent("ping"), 7).run()
        // The event is stored for its context, tagged with the backend's name.
        assertEquals(listOf(TransportEvent("ping", mapOf("backend" to "cct"))), scheduler.eventStore[context])

        // The callback gets one entry per run, in order: null on success, a message naming the
        // unregistered backend, and the exception thrown while the backend map is read.
        ActionTask(scheduler, TransportContext("missing"), callback, TransportEvent("ping"), 7).run()
        val broken = DefaultEventScheduler(object : AbstractMap<String?, TransportBackendImpl>() {
            override val entries: Set<Map.Entry<String?, TransportBackendImpl>> get() = throw IllegalStateException("broken")
        })
        ActionTask(broken, context, callback, TransportEvent("ping"), 7).run()
        assertNull(errors[0])
        assertEquals("Transport backend 'missing' is not registered", errors[1]!!.message)
        assertEquals("broken", errors[2]!!.message)
    }

    @Test
    fun runsLibraryCallbacks() {
        val future = CallbackToFutureAdapter.getFuture<Void> { completer ->
            ActionTask(DefaultSurfaceProcessor(), DynamicRange(1, 8), ShaderProvider(), completer, 1).run()
        }
        // The future is done as soon as getFuture returns, so the processor completes the
        // completer within the call.
        assertTrue(future.isDone)

        val calls = ArrayList<Any?>()
        val period = MediaSource.MediaPeriodId("period")
        ActionTask(MediaSourceEventListener.EventDispatcher(3), MediaSourceEventListener { index, id, _ -> calls.add(index to id) }, period, MediaLoadData(1), 2).run()
        val config = AdaptyUiDialogConfig("Restore")
        ActionTask(CrossplatformUiHelper(), com.adapty.internal.crossplatform.ui.AdaptyUiDialog.Listener { calls.add(it) }, config, AdaptyUiActivity(), 3).run()
        // The dispatcher's window index 3 and period reach the media listener, and the dialog
        // listener receives the config object.
        assertEquals(listOf(3 to period, config), calls)

        val metadata = UserMetadata()
        ActionTask(metadata, "session", mapOf("plan" to "pro"), emptyList<Nothing>(), 4).run()
        // The given map becomes the metadata's custom keys.
        assertEquals(mapOf("plan" to "pro"), metadata.customKeys)

        val query = CompletionSource()
        ActionTask(FirestoreClient(), Query("users"), emptyList<Nothing>(), query, 5).run()
        val latch = CountDownLatch(1)
        ActionTask(View(context), PostHogReplayIntegration(), latch, emptyList<Nothing>(), 6).run()
        val app = CompletionSource()
        ActionTask(FlutterFirebaseCorePlugin(), PigeonFirebaseOptions("project"), "app", app).run()
        // All three finish synchronously: the query task succeeds, the latch reaches zero and the
        // app task's result is the name passed in.
        assertTrue(query.task.isSuccessful && latch.count == 0L && app.task.result == "app")

        val results = ArrayList<String>()
        ActionTask(Pigeon.FirestorePigeonFirebaseApp("app"), "users/1", Pigeon.Result<Pigeon.PigeonDocumentSnapshot?> { results.add(it!!.path) }, Pigeon.PigeonGetOptions(), 9).run()
        ActionTask(AggregateQuery("users"), Pigeon.AggregateSource.SERVER, listOf(Pigeon.PigeonAggregateField(null)), Pigeon.Result<Pigeon.PigeonAggregateQuerySnapshot?> { results.add(it!!.path) }, 10).run()
        // Each Pigeon result receives a snapshot whose path is the document path or the query's
        // collection path, in call order.
        assertEquals(listOf("users/1", "users"), results)
    }
}
