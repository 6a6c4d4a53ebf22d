// Stand-in for Play services' tasks (served only as .aar): an operation completed once through its
// source, which then calls its listeners.
package tasks

fun interface CompletionListener {
    fun onComplete(task: AsyncOperation)
}

fun interface ContinuationStep {
    fun then(task: AsyncOperation): Any?
}

class AsyncOperation {
    private val listeners = ArrayList<CompletionListener>()
    var isComplete = false
        private set
    var isCanceled = false
        private set
    var exception: Exception? = null
        private set
    var result: Any? = null
        private set
    val isSuccessful get() = isComplete && !isCanceled && exception == null

    /**
     * Calls the listener directly on the thread that adds it or completes the task, unlike Play
     * services, which runs it on the main thread.
     */
    fun addOnCompleteListener(listener: CompletionListener) {
        if (synchronized(this) { isComplete || !listeners.add(listener) }) listener.onComplete(this)
    }

    internal fun complete(result: Any?, exception: Exception?, canceled: Boolean) {
        synchronized(this) {
            check(!isComplete) { "Already complete" }
            this.result = result
            this.exception = exception
            isCanceled = canceled
            isComplete = true
        }
        listeners.forEach { it.onComplete(this) }
    }
}

class CompletionSource {
    val task = AsyncOperation()

    fun setResult(result: Any?) = task.complete(result, null, false)

    fun setException(exception: Exception) = task.complete(null, exception, false)

    fun cancel() = task.complete(null, null, true)
}
