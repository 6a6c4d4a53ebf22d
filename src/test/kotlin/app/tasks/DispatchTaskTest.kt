/*
 * Tests DispatchTask, whose integer picks what it does with its target. The cases are scanning an
 * activity for clickable views to track, flushing an event queue in batches, sending events from a
 * legacy queue file and a stored folder, closing idle connections, and many short actions and
 * library callbacks. A local HTTP server on a free port decompresses each gzip request, records
 * its batch size and answers with whatever status the test has set. A temporary folder holds the
 * queue files. The server and the folder are removed after each test.
 */
package app.tasks

import analytics.EventQueue
import analytics.LegacyEventSender
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.camera.core.impl.CameraStateRegistry
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioStream
import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.constraintlayout.helper.widget.Carousel
import androidx.core.util.Consumer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.video.CompositingVideoSinkProvider
import androidx.room.InvalidationTracker
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.area.WindowAreaPresentationSessionCallback
import androidx.window.area.WindowAreaSessionCallback
import androidx.work.CoroutineWorker
import app.shim.ConnectionState
import background.Connection
import background.ConnectionHandle
import background.ServiceClient
import background.ServiceHost
import background.ServiceTask
import com.adapty.internal.utils.LifecycleManager
import com.adapty.ui.internal.cache.CacheCleanupService
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.JsonParser
import com.posthog.PostHogConfig
import com.posthog.PostHogEvent
import com.posthog.internal.PostHogApi
import com.sun.net.httpserver.HttpServer
import common.PendingWork
import common.StatusCheck
import common.StatusQuery
import messages.ToastController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import safety.CrashGuard
import scheduling.StateRefresher
import surfaces.SurfaceSet
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /** A PostHog server on 127.0.0.1 that answers [status] and keeps each request's batch size. */
    private var status = 200
    /**
     * Sizes are added from the server's handler threads and read from the test thread, so the list
     * must be safe for concurrent use.
     */
    private val batches = CopyOnWriteArrayList<Int>()
    /**
     * Port 0 asks the system for a free port, which config reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = GZIPInputStream(exchange.requestBody).reader().readText()
            batches.add(JsonParser.parseString(body).asJsonObject["batch"].asJsonArray.size())
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    private val folder = TemporaryFolder().apply { create() }

    @After
    fun stop() {
        server.stop(0)
        folder.delete()
    }

    /**
     * maxBatchSize 2 splits three events into batches of 2 and 1. The legacy prefix keeps queue
     * files inside the temporary folder.
     */
    private fun config(host: String = "http://127.0.0.1:${server.address.port}") = PostHogConfig("key", host).apply {
        maxBatchSize = 2
        legacyStoragePrefix = folder.root.path
    }

    private fun event(name: String) = PostHogEvent(name, "user")

    @Test
    fun tracksClicksOnLabelledViews() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val buy = Button(activity).apply { text = "Buy" }
        // Text of 301 characters is not tracked while exactly 300 is, so the length limit includes
        // 300. A password field is skipped even when it is clickable.
        val long = Button(activity).apply { text = "x".repeat(301) }
        val limit = Button(activity).apply { text = "x".repeat(300) }
        val password = EditText(activity).apply { isClickable = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText("secret") }
        activity.setContentView(LinearLayout(activity).apply { listOf(buy, long, limit, password).forEach(::addView) })

        DispatchTask(ActivityViewScanner(activity), 0).run()
        assertTrue(buy.hasOnClickListeners() && limit.hasOnClickListeners())
        assertFalse(long.hasOnClickListeners() || password.hasOnClickListeners())

        // Once CrashGuard records a throwable for the scanner class, a later scan attaches
        // nothing. crashing is cleared afterward, so other tests still get working scans.
        CrashGuard.handleThrowable(ActivityViewScanner::class.java, Error())
        val later = Button(activity).apply { text = "Later" }
        activity.setContentView(later)
        DispatchTask(ActivityViewScanner(activity), 0).run()
        CrashGuard.crashing.clear()
        assertFalse(later.hasOnClickListeners())
    }

    @Test
    fun flushesTheQueueInBatches() {
        val queue = EventQueue(config(), PostHogApi(config()), Executors.newSingleThreadScheduledExecutor())
        queue.pending.addAll(listOf(event("a"), event("b"), event("c")))
        queue.retryCount = 2
        // A successful flush resets retryCount to 0 and clears isFlushing, even though the flag
        // was set before the run.
        queue.isFlushing.set(true)
        DispatchTask(queue, 3).run()
        assertEquals(listOf(2, 1), batches)
        assertEquals(0, queue.retryCount)
        assertFalse(queue.isFlushing.get())
    }

    @Test
    fun keepsTheQueueWhenOfflineOrFailing() {
        val offline = config().apply { networkStatus = object : com.posthog.internal.PostHogNetworkStatus { override fun isConnected() = false } }
        val queue = EventQueue(offline, PostHogApi(offline), Executors.newSingleThreadScheduledExecutor())
        queue.pending.add(event("a"))
        queue.isFlushing.set(true)
        // With no network nothing is sent and the event stays queued, but isFlushing is still
        // cleared.
        DispatchTask(queue, 3).run()
        assertTrue(batches.isEmpty() && queue.pending.size == 1 && !queue.isFlushing.get())

        // A 500 answer keeps the event and raises retryCount by one per run, reaching 2 after two
        // runs.
        status = 500
        val failing = EventQueue(config(), PostHogApi(config()), Executors.newSingleThreadScheduledExecutor())
        failing.pending.add(event("a"))
        DispatchTask(failing, 3).run()
        DispatchTask(failing, 3).run()
        assertEquals(2, failing.retryCount)
        assertEquals(1, failing.pending.size)
    }

    /** Writes [count] events to the legacy queue file and one to the stored folder. */
    private fun writeEvents(config: PostHogConfig, count: Int): File {
        val file = File(folder.root, "key.tmp")
        com.squareup.tape2.QueueFile.Builder(file).forceLegacy(true).build().use { queue ->
            repeat(count) { queue.add(config.serializer.serializeObject(event("e$it"))!!.toByteArray()) }
            // A non-JSON entry follows the events, so the file holds count + 1 entries.
            queue.add("not json".toByteArray())
        }
        // storagePrefix points at a fresh folder whose only file, 1.event, holds one serialized
        // event.
        config.storagePrefix = folder.newFolder().path
        File(config.storagePrefix, "1.event").writeText(config.serializer.serializeObject(event("stored"))!!)
        return file
    }

    private fun legacyCount(file: File) = com.squareup.tape2.QueueFile.Builder(file).build().use { it.size() }

    @Test
    fun sendsLegacyEventsThenStoredOnes() {
        val config = config()
        val file = writeEvents(config, 3)
        DispatchTask(LegacyEventSender(config, PostHogApi(config)), 4).run()
        // Three legacy events go out as 2 and 1, then the stored event goes out alone. Afterwards
        // the legacy file is empty, non-JSON entry included, and so is the stored folder.
        assertEquals(listOf(2, 1, 1), batches)
        assertEquals(0, legacyCount(file))
        assertTrue(File(config.storagePrefix!!).list()!!.isEmpty())
    }

    @Test
    fun dropsRejectedBatchesAndKeepsThoseThatFailedToSend() {
        status = 400
        val rejected = config()
        val file = writeEvents(rejected, 3)
        DispatchTask(LegacyEventSender(rejected, PostHogApi(rejected)), 4).run()
        // A 400 answer drops the first batch of two, leaving 2 of the 4 entries. Against an
        // unreachable host, both remaining entries are kept.
        assertEquals(2, legacyCount(file))

        val unreachable = config("http://posthog.invalid")
        DispatchTask(LegacyEventSender(unreachable, PostHogApi(unreachable)), 4).run()
        assertEquals(2, legacyCount(file))
    }

    @Test
    fun closesIdleConnections() {
        val state = ConnectionState()
        val handle = ConnectionHandle(Connection(state)).apply { pendingTask = Runnable {} }
        // Kind 7 closes an open connection and clears pendingTask. A connection that is already
        // closing is not marked closed.
        DispatchTask(handle, 7).run()
        assertTrue(state.closed)
        assertNull(handle.pendingTask)

        val closing = ConnectionState().apply { this.closing = true }
        DispatchTask(ConnectionHandle(Connection(closing)), 7).run()
        assertFalse(closing.closed)
    }

    @Test
    fun runsSmallActions() {
        val ran = ArrayList<String>()
        // Each small action runs synchronously, in call order. A StatusQuery reports whether its
        // name is in StatusCheck.available.
        DispatchTask(PendingWork { ran.add("work") }, 1).run()
        StatusCheck.available.add("camera")
        DispatchTask(StatusQuery("camera") { ran.add("camera $it") }, 2).run()
        DispatchTask(StatusQuery("gps") { ran.add("gps $it") }, 2).run()
        DispatchTask(StateRefresher { ran.add("refresh") }, 5).run()
        DispatchTask(ServiceTask { ran.add("task") }, 8).run()
        assertEquals(listOf("work", "camera true", "gps false", "refresh", "task"), ran)

        val toast = Toast.makeText(org.robolectric.RuntimeEnvironment.getApplication(), "Saved", Toast.LENGTH_SHORT)
        DispatchTask(ToastController(toast), 6).run()
        // A null toast shows nothing, so Saved is still the latest toast text.
        DispatchTask(ToastController(null), 6).run()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        val host = ServiceHost(Handler(Looper.getMainLooper()))
        // The client posts its work to the host's main-looper handler, so nothing is recorded
        // until the looper idles. Then 16 appears.
        DispatchTask(ServiceClient(host), 9).run()
        assertTrue(host.ran.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(16), host.ran)

        val registration = ListenerRegistration()
        // Kind -1 removes the registration, leaving it inactive.
        DispatchTask(registration, -1).run()
        assertFalse(registration.active)
    }

    @Test
    fun runsLibraryCallbacks() {
        val calls = ArrayList<Any?>()
        DispatchTask(CameraStateRegistry.OnOpenAvailableListener { calls.add("open") }, 10).run()
        DispatchTask(CameraStateRegistry.OnConfigureAvailableListener { calls.add("configure") }, 11).run()
        val surfaces = SurfaceSet(2)
        DispatchTask(surfaces, 12).run()
        // Kind 14 calls the audio callback with true.
        DispatchTask(AudioStream.AudioStreamCallback { calls.add("silent $it") }, 14).run()
        DispatchTask(WindowAreaPresentationSessionCallback { calls.add("presentation") }, 22).run()
        DispatchTask(WindowAreaSessionCallback { calls.add("session") }, 23).run()
        DispatchTask(Consumer<List<Any>> { calls.add(it) }, 25).run()
        assertEquals(listOf("open", "configure", "silent true", "presentation", "session", emptyList<Any>()), calls)
        // Kind 12 uses the SurfaceSet exactly once.
        assertEquals(1, surfaces.useCount)

        // Each of these kinds changes one state field on its own object, and the assertions below
        // check every field.
        val provider = ProcessCameraProvider().also { DispatchTask(it, 13).run() }
        val ripple = RippleHostView().also { DispatchTask(it, 15).run() }
        val capture = AndroidContentCaptureManager().also { DispatchTask(it, 16).run() }
        val input = TextInputServiceAndroid().also { DispatchTask(it, 17).run() }
        val carousel = Carousel().also { DispatchTask(it, 18).run() }
        val collector = DefaultAnalyticsCollector().also { DispatchTask(it, 19).run() }
        val sink = CompositingVideoSinkProvider().also { DispatchTask(it, 20).run() }
        val tracker = InvalidationTracker().also { DispatchTask(it, 21).run() }
        val consumer = WindowAreaControllerImpl.RearDisplaySessionConsumer().also { DispatchTask(it, 24).run() }
        val worker = CoroutineWorker().also { DispatchTask(it, 26).run() }
        val lifecycle = LifecycleManager().also { DispatchTask(it, 27).run() }
        val cache = CacheCleanupService().also { DispatchTask(it, 28).run() }
        assertTrue(provider.isShutdown && !ripple.pressed && capture.checked && input.commandsProcessed && carousel.updated)
        assertTrue(collector.released && sink.released && !tracker.initialized && consumer.ended)
        assertTrue(worker.cancelled && lifecycle.stopped && cache.cleaned)
    }
}
