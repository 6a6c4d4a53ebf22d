// Stand-in for PostHog's queue internals, whose members the real classes keep private, over the
// real PostHog client (PostHogConfig, PostHogApi).
package analytics

import app.tasks.DispatchTask
import com.google.gson.reflect.TypeToken
import com.posthog.PostHogConfig
import com.posthog.PostHogEvent
import com.posthog.internal.PostHogApi
import java.io.File
import java.util.Collections
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class EventTypeToken : TypeToken<PostHogEvent>()

/** Events waiting to be sent; a flush runs as DispatchTask kind 3 on [executor]. */
class EventQueue(val config: PostHogConfig, private val api: PostHogApi, private val executor: ScheduledExecutorService) {
    val isFlushing = AtomicBoolean(false)
    val pending: MutableList<PostHogEvent> = Collections.synchronizedList(ArrayList())
    var retryCount = 0

    fun flushBatch() {
        val batch = synchronized(pending) { pending.take(config.maxBatchSize) }
        api.batch(batch)
        synchronized(pending) { pending.subList(0, batch.size).clear() }
    }

    fun finishFlush(retry: Boolean) {
        if (retry) executor.schedule(::flush, retryCount * config.flushIntervalSeconds.toLong(), TimeUnit.SECONDS)
    }

    fun flush() {
        if (isFlushing.compareAndSet(false, true)) executor.execute(DispatchTask(this, 3))
    }
}

/** Sends the events that older versions left on disk. */
class LegacyEventSender(val config: PostHogConfig, val api: PostHogApi) {
    fun discardEvent(iterator: MutableIterator<ByteArray>, error: Throwable?) {
        config.logger.log("Discarding an unreadable event: $error.")
        try {
            iterator.remove()
        } catch (e: UnsupportedOperationException) {
            // tape2 removes only the head; a later pass drops the entry once it is there.
        }
    }

    /** Sends the events stored under [folder], [kind] 1 as a batch and 2 as a snapshot. */
    fun sendStored(kind: Int, folder: String?) {
        val files = File(folder ?: return).listFiles()?.sorted()
        if (files.isNullOrEmpty()) return
        try {
            val events = files.map { file ->
                file.reader().use { config.serializer.gson.fromJson<PostHogEvent>(it, EventTypeToken().type) }
            }
            if (kind == 1) api.batch(events) else api.snapshot(events)
            files.forEach { it.delete() }
        } catch (e: Exception) {
            config.logger.log("Sending stored events failed: $e.")
        }
    }
}
