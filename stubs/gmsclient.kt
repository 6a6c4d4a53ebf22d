// Stand-in for Play services' service client (served only as .aar): a client bound to a service's
// binder, dead once the binder is gone.
package gmsclient

import android.os.DeadObjectException
import android.os.IBinder

class ApiCall

interface RemoteService

abstract class ServiceClient(var binder: IBinder?) {
    @Throws(DeadObjectException::class)
    fun service(): Any = wrap(binder ?: throw DeadObjectException())

    protected abstract fun wrap(binder: IBinder): Any
}
