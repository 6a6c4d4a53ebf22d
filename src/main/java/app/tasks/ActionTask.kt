/*
 * Wraps a deferred call in a Runnable. It holds up to four untyped arguments plus an integer
 * selector, and run() casts each slot back to the type its branch expects, so a slot of the wrong
 * type fails with ClassCastException only when the task runs. Each constructor stores its
 * arguments in its own slot order, and the matching branch must read them back in that order.
 * Selector 0 scores a tapped view with the app-event prediction model and selector 7 schedules a
 * transport event; the rest forward to the library methods named in each branch.
 */
package app.tasks

import callbacks.ScheduleCallback

import common.LocaleUtils

import tasks.CompletionSource

import model.ModelManager
import model.ModelTask

import runners.StoreTask

import safety.CrashGuard

import schedulers.DefaultEventScheduler

import sdk.Sdk

import storage.EventStoreGuard

import transport.TransportContext
import transport.TransportEvent

import android.view.View

import androidx.camera.core.DynamicRange
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.ShaderProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener

import com.adapty.internal.crossplatform.ui.AdaptyUiActivity
import com.adapty.internal.crossplatform.ui.AdaptyUiDialog
import com.adapty.internal.crossplatform.ui.AdaptyUiDialogConfig
import com.adapty.internal.crossplatform.ui.CrossplatformUiHelper
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.firestore.AggregateQuery
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.Query
import com.posthog.android.replay.PostHogReplayIntegration

import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore

import java.util.Locale
import java.util.concurrent.CountDownLatch

import org.json.JSONObject

/**
 * Only kind decides how the four slots are read, so the slot order in the constructors and the
 * casts in run() must be changed together.
 */
class ActionTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : Runnable {

    /**
     * Stores appName in the second slot and options in the third, the reverse of the parameter
     * order; branch 8 reads them back swapped the same way.
     */
    constructor(
        plugin: FlutterFirebaseCorePlugin,
        options: GeneratedAndroidFirebaseCore.PigeonFirebaseOptions,
        appName: String,
        result: CompletionSource
    ) : this(plugin, appName, options, result, 8)

    /**
     * Puts source in the third slot and context in the fourth. Branch 0 reads fourth as the
     * ClickHandler and third as the path id, so a task built as (json, "Buy", handler, "p1") saves
     * its prediction under "p1".
     */
    constructor(
        jsonObject: JSONObject,
        event: String,
        context: ClickHandler,
        source: String
    ) : this(jsonObject, event, source, context, 0)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any kind outside 0 through 9, negatives included, falls to the last branch, the
        // aggregate-query call.
        when (kind) {
            0 -> {
                run(first as JSONObject, second as String, fourth as ClickHandler, third as String)
            }
            1 -> {
                DefaultSurfaceProcessor.i(first as DefaultSurfaceProcessor, second as DynamicRange, third as ShaderProvider, fourth as CallbackToFutureAdapter.Completer<Void>)
            }
            2 -> {
                MediaSourceEventListener.EventDispatcher.b(first as MediaSourceEventListener.EventDispatcher, second as MediaSourceEventListener, third as MediaSource.MediaPeriodId, fourth as MediaLoadData)
            }
            3 -> {
                CrossplatformUiHelper.e(first as CrossplatformUiHelper, second as AdaptyUiDialog.Listener, third as AdaptyUiDialogConfig, fourth as AdaptyUiActivity)
            }
            4 -> {
                UserMetadata.c(first as UserMetadata, second as String, third as Map<String, String>, fourth as List<Nothing>)
            }
            5 -> {
                FirestoreClient.k(first as FirestoreClient, second as Query, third as List<Nothing>, fourth as CompletionSource)
            }
            6 -> {
                PostHogReplayIntegration.d(first as View, second as PostHogReplayIntegration, third as CountDownLatch, fourth as List<Nothing>)
            }
            7 -> {
                // The scheduler sits in the first slot but is the last argument of scheduleEvent.
                scheduleEvent(second as TransportContext, third as ScheduleCallback, fourth as TransportEvent, first as DefaultEventScheduler)
            }
            8 -> {
                FlutterFirebaseCorePlugin.b(first as FlutterFirebaseCorePlugin, third as GeneratedAndroidFirebaseCore.PigeonFirebaseOptions, second as String, fourth as CompletionSource)
            }
            9 -> {
                FlutterFirebaseFirestorePlugin.t(first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp, second as String, third as GeneratedAndroidFirebaseFirestore.Result<GeneratedAndroidFirebaseFirestore.PigeonDocumentSnapshot?>, fourth as GeneratedAndroidFirebaseFirestore.PigeonGetOptions)
            }
            else -> {
                FlutterFirebaseFirestorePlugin.p(first as AggregateQuery, second as GeneratedAndroidFirebaseFirestore.AggregateSource, third as List<GeneratedAndroidFirebaseFirestore.PigeonAggregateField>, fourth as GeneratedAndroidFirebaseFirestore.Result<GeneratedAndroidFirebaseFirestore.PigeonAggregateQuerySnapshot?>)
            }
        }
    }

    /**
     * Skipped while CrashGuard reports ClickHandler as crashing. Exception subclasses are dropped
     * silently, including the NullPointerException thrown at the !! below when no app locale is
     * found; any other Throwable goes to CrashGuard.
     */
    private fun run(payload: JSONObject, buttonText: String, listener: ClickHandler, pathId: String) {
        if (CrashGuard.isCrashing(ClickHandler::class.java)) return

        try {
            val appLocale = LocaleUtils.getAppLocale(Sdk.getContext())
            val language = appLocale!!.lowercase(Locale.getDefault())
            val denseFeatures = ClickTracking.buildDenseFeatures(language, payload)
            val textFeature = ClickTracking.buildTextFeature(buttonText, listener.activityName, language)

            // Without dense features the model is not called and nothing is saved for pathId.
            if (denseFeatures != null) {
                // Both inputs are one-element arrays, a single sample, so only predictions[0] is
                // read.
                val predictions = ModelManager.predict(ModelTask.MTML_APP_EVENT_PREDICTION, arrayOf(denseFeatures), arrayOf(textFeature))
                if (predictions != null) {
                    val predictedEvent = predictions[0]
                    // The label is saved even when it is "other"; only other labels go on to
                    // processPrediction.
                    PredictionStore.save(pathId, predictedEvent)
                    if (predictedEvent != "other") {
                        ClickTracking.processPrediction(predictedEvent, buttonText, denseFeatures)
                    }
                }
            }
        } catch (ignored: Exception) {
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(ClickHandler::class.java, t)
        }
    }

    /**
     * Reports the outcome to callback instead of throwing. It passes null for success, an
     * IllegalArgumentException when no backend is registered under the context's backend name, or
     * any Exception raised while decorating or storing.
     */
    private fun scheduleEvent(
        context: TransportContext,
        callback: ScheduleCallback,
        event: TransportEvent,
        scheduler: DefaultEventScheduler,
    ) {
        val backendName = context.backendName
        val logger = DefaultEventScheduler.LOGGER
        try {
            val backend = scheduler.backendRegistry.get(backendName)
            if (backend == null) {
                val error = "Transport backend '" + backendName + "' is not registered"
                logger.warning(error)
                callback.onSchedule(IllegalArgumentException(error))
            } else {
                // The decorated event, not the original, is stored, through a StoreTask with
                // selector 6. The guard is cast to EventStoreGuard; a guard of another type throws
                // ClassCastException, which the catch reports to callback.
                val decoratedEvent = backend.decorate(event)
                (scheduler.guard as EventStoreGuard).runGuarded(StoreTask(scheduler, context, decoratedEvent, 6))
                callback.onSchedule(null)
            }
        } catch (e: Exception) {
            logger.warning("Error scheduling event " + e.message)
            callback.onSchedule(e)
        }
    }
}
