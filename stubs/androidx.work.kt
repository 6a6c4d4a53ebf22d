// Stand-in for WorkManager's CoroutineWorker (published only as .aar).
package androidx.work

class CoroutineWorker {
    var cancelled = false

    companion object {
        fun a(worker: CoroutineWorker) {
            worker.cancelled = true
        }
    }
}
