/*
 * Runs one deferred action per task, with an integer selector deciding both the action and the
 * cast applied to the single payload. Most selectors call a payload method or a library method
 * directly. The private run overloads hold the longer work: attaching click listeners across an
 * activity's views, draining an event queue, and uploading a legacy queue file before sending
 * stored events. The flush paths keep their state on the payload, a flushing flag and a retry
 * counter, and clear the flag themselves.
 */
package app.tasks

import analytics.EventQueue
import analytics.EventTypeToken
import analytics.LegacyEventSender

import app.shim.ConnectionState

import background.ConnectionHandle
import background.ServiceClient
import background.ServiceTask

import common.PendingWork
import common.StatusCheck
import common.StatusQuery

import dispatch.TaskRunnable
import filters.ViewExclusions
import messages.ToastController
import safety.CrashGuard
import scheduling.StateRefresher
import surfaces.SurfaceSet
import views.RootViews

import androidx.camera.core.impl.CameraStateRegistry
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.SilentAudioStream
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
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0
import androidx.work.CoroutineWorker

import com.adapty.internal.utils.LifecycleManager
import com.adapty.ui.internal.cache.CacheCleanupService
import com.google.android.gms.internal.play_billing.D_2
import com.google.firebase.firestore.ListenerRegistration
import com.posthog.PostHogEvent
import com.posthog.internal.PostHogApiError
import com.posthog.internal.isNetworkingError
import com.squareup.tape2.QueueFile

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.NoSuchElementException

/**
 * Runs one of several deferred actions on [payload], selected by [kind].
 */
class DispatchTask(
    val payload: Any,
    val kind: Int
) : Runnable {

    /**
     * Selectors outside 0 through 28 treat the payload as a ListenerRegistration and remove it.
     */
    override fun run() {
        when (kind) {
            0 -> run(payload as ActivityViewScanner)
            1 -> PendingWork.process(payload as PendingWork)
            2 -> run(payload as StatusQuery)
            3 -> run(payload as EventQueue)
            4 -> run(payload as LegacyEventSender)
            5 -> (payload as StateRefresher).refresh()
            6 -> run(payload as ToastController)
            7 -> run(payload as ConnectionHandle)
            8 -> run(payload as ServiceTask)
            9 -> postToHost(payload as ServiceClient)
            10 -> (payload as CameraStateRegistry.OnOpenAvailableListener).onOpenAvailable()
            11 -> (payload as CameraStateRegistry.OnConfigureAvailableListener).onConfigureAvailable()
            12 -> DeferrableSurfaces.d(payload as SurfaceSet)
            13 -> ProcessCameraProvider.d(payload as ProcessCameraProvider)
            14 -> SilentAudioStream.a(payload as AudioStream.AudioStreamCallback)
            15 -> RippleHostView.a(payload as RippleHostView)
            16 -> AndroidContentCaptureManager.a(payload as AndroidContentCaptureManager)
            17 -> TextInputServiceAndroid.a(payload as TextInputServiceAndroid)
            18 -> Carousel.a(payload as Carousel)
            19 -> DefaultAnalyticsCollector.Q(payload as DefaultAnalyticsCollector)
            20 -> CompositingVideoSinkProvider.a(payload as CompositingVideoSinkProvider)
            21 -> run(payload as InvalidationTracker)
            22 -> WindowAreaControllerImpl.b(payload as WindowAreaPresentationSessionCallback)
            23 -> WindowAreaControllerImpl.a(payload as WindowAreaSessionCallback)
            24 -> WindowAreaControllerImpl.RearDisplaySessionConsumer.b(payload as WindowAreaControllerImpl.RearDisplaySessionConsumer)
            25 -> ExtensionWindowBackendApi0.a(payload as Consumer<*>)
            26 -> CoroutineWorker.a(payload as CoroutineWorker)
            27 -> LifecycleManager.a(payload as LifecycleManager)
            28 -> CacheCleanupService.a(payload as CacheCleanupService)
            else -> run(payload as ListenerRegistration)
        }
    }

    /**
     * Skipped while CrashGuard reports ActivityViewScanner as crashing. Exception subclasses are
     * ignored, and any other Throwable goes to CrashGuard.
     */
    private fun run(payload: ActivityViewScanner) {
        if (CrashGuard.isCrashing(ActivityViewScanner::class.java))
            return

        try {
            val activityReference = payload.activityReference

            val rootView = RootViews.getRootView(activityReference.get())
            // The reference is read a second time here; if it now yields null, the scan is
            // skipped.
            val currentActivity = activityReference.get()

            if (rootView != null && currentActivity != null) {
                val views = ViewHierarchy.collectViews(rootView)
                for (view in views) {
                    if (ViewExclusions.isExcluded(view)) continue

                    val buttonText = ViewHierarchy.getViewText(view)
                    // Views with empty text or more than 300 characters get no listener: a
                    // 300-character label passes, a 301-character one does not.
                    if (buttonText.isEmpty() || buttonText.length > 300) continue

                    val activityName = currentActivity.localClassName
                    ClickTracking.attachListener(view, rootView, activityName)
                }
            }
        } catch (ignored: Exception) {
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(ActivityViewScanner::class.java, t)
        }
    }

    private fun run(payload: StatusQuery) {
        val available = StatusCheck.isAvailable(payload.subject)
        payload.listener.onResult(available)
    }

    /**
     * A null network status counts as connected. When offline, only the isFlushing flag is
     * cleared: retryCount is kept and finishFlush is not called.
     */
    private fun run(payload: EventQueue) {
        val config = payload.config
        val networkStatus = config.networkStatus
        val connected: Boolean
        if (networkStatus != null && !networkStatus.isConnected()) {
            config.logger.log("Network isn't connected.")
            connected = false
        } else {
            connected = true
        }
        val isFlushing = payload.isFlushing
        if (!connected) {
            isFlushing.set(false)
            return
        }
        try {
            // Batches are flushed until pending is empty; a full drain resets retryCount without
            // calling finishFlush.
            while (!payload.pending.isEmpty()) {
                payload.flushBatch()
            }
            payload.retryCount = 0
        } catch (e: Throwable) {
            // retry starts false so that, if logging throws, finishFlush(false) still runs and the
            // flag is cleared before the error escapes. Normally retryCount rises by one, say from
            // 2 to 3, and finishFlush(true) runs.
            var retry = false
            try {
                config.logger.log("Flushing failed: $e.")
                retry = true
                payload.retryCount++
            } finally {
                payload.finishFlush(retry)
                isFlushing.set(false)
            }
            return
        }
        isFlushing.set(false)
    }

    /**
     * When offline, the method returns before both the legacy upload and the sendStored calls. A
     * failure during the legacy upload is logged and the file is closed, and sendStored still
     * runs.
     */
    private fun run(payload: LegacyEventSender) {
        val config = payload.config
        val networkStatus = config.networkStatus
        if (networkStatus != null && !networkStatus.isConnected()) {
            config.logger.log("Network isn't connected.")
            return
        }
        // The legacy file is "<apiKey>.tmp" inside the legacy prefix and is read only when D_2.o
        // returns true for it; a null prefix skips straight to sendStored.
        val legacyStoragePrefix = config.legacyStoragePrefix
        if (legacyStoragePrefix != null) {
            val legacyDir = File(legacyStoragePrefix)
            val legacyFile = File(legacyDir, "${config.apiKey}.tmp")
            if (D_2.o(legacyFile, config)) {
                var queueFile: QueueFile? = null
                try {
                    // Kept in queueFile so the outer finally can close it on any exit.
                    val legacyQueue = QueueFile.Builder(legacyFile).zero(false).forceLegacy(true).build()
                    queueFile = legacyQueue

                    while (legacyQueue.size() != 0) {
                        val events = ArrayList<PostHogEvent>()
                        val iterator = legacyQueue.iterator()
                        // eventsCount grows together with events, so it counts the parsed entries
                        // to remove after sending.
                        var eventsCount = 0
                        while (iterator.hasNext()) {
                            val bytes = iterator.next()
                            try {
                                // Read but not applied; stored events are parsed as plain JSON.
                                config.encryption
                                ByteArrayInputStream(bytes).use { stream ->
                                    val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                                    // An entry that decodes to null, or fails to decode, is passed
                                    // to discardEvent with the iterator and any error, and stays
                                    // out of the batch.
                                    val event = config.serializer.gson.fromJson<PostHogEvent?>(reader, EventTypeToken().type)
                                    if (event != null) {
                                        events.add(event)
                                        eventsCount++
                                    } else {
                                        payload.discardEvent(iterator, null)
                                    }
                                }
                            } catch (e: Throwable) {
                                payload.discardEvent(iterator, e)
                            }
                            // With maxBatchSize 50, the 50th parsed event ends the pass; later
                            // entries wait for the next pass.
                            if (events.size >= config.maxBatchSize) break
                        }

                        // A pass that parsed nothing sends nothing and goes back to the queue size
                        // check.
                        if (events.isEmpty()) continue

                        // Sent or rejected events are removed from the file; retryable failures keep them.
                        var deleteFiles = true
                        // A PostHogApiError with status 400 or 503 removes the batch, while one
                        // with 302 keeps it. An IOException keeps it only when isNetworkingError()
                        // is true, and other failures leave deleteFiles true. Both caught kinds
                        // are rethrown, ending the legacy upload through the outer catch.
                        try {
                            payload.api.batch(events)
                        } catch (e: PostHogApiError) {
                            deleteFiles = e.statusCode >= 400
                            throw e
                        } catch (e: IOException) {
                            deleteFiles = !e.isNetworkingError()
                            throw e
                        } finally {
                            if (deleteFiles) {
                                // Removes eventsCount entries from the head of the file. Running
                                // out of entries calls D_2.m and stops; any other removal error is
                                // logged and the next removal is still tried.
                                for (i in 1..eventsCount) {
                                    try {
                                        legacyQueue.remove()
                                    } catch (e: NoSuchElementException) {
                                        D_2.m(legacyFile, config)
                                        break
                                    } catch (e: Throwable) {
                                        config.logger.log("Error deleting file: $e.")
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    config.logger.log("Flushing legacy events failed: $e.")
                } finally {
                    try {
                        queueFile?.close()
                    } catch (ignored: Throwable) {
                    }
                }
            }
        }
        // Each stored queue is sent from its own storage prefix.
        payload.sendStored(1, config.storagePrefix)
        payload.sendStored(2, config.replayStoragePrefix)
    }

    /**
     * A null toast does nothing.
     */
    private fun run(payload: ToastController) = payload.toast?.show() ?: Unit

    private fun run(payload: InvalidationTracker) = payload.`onAutoCloseCallback$room_runtime_release`()

    private fun run(payload: ListenerRegistration): Unit = payload.remove()

    private fun run(payload: ServiceTask) = payload.execute()

    /**
     * Posts a TaskRunnable with selector 16 to the host's executor instead of running it here.
     */
    private fun postToHost(payload: ServiceClient) {
        val host = payload.host
        host.executor.post(TaskRunnable(host, 16))
    }

    /**
     * Calls e() only while the state held in connection.w is neither closed nor closing.
     * pendingTask is cleared in every case, including when there is no connection.
     */
    private fun run(payload: ConnectionHandle) {
        val connection = payload.connection
        if (connection != null) {
            val state = connection.w as ConnectionState
            if (!state.closed && !state.closing) {
                connection.e()
            }
        }
        payload.pendingTask = null
    }
}
