// Stand-in for the app's background service library (published only as .aar): a connection that
// e() closes, a handle that keeps its pending task, and a client whose host runs posted tasks.
package background

import android.os.Handler
import app.shim.ConnectionState

class Connection(val w: Any) {
    fun e() {
        (w as ConnectionState).closed = true
    }
}

class ConnectionHandle(var connection: Connection?) {
    var pendingTask: Runnable? = null
}

class ServiceTask(private val work: Runnable) {
    fun execute() = work.run()
}

/** Runs posted tasks on [executor] and keeps the number of each task it ran. */
class ServiceHost(val executor: Handler) {
    val ran = ArrayList<Int>()
}

class ServiceClient(val host: ServiceHost)
