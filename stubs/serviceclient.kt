// Stand-in for Play services' logging client and its service (served only as .aar). The service is
// a Binder whose transaction 1 reads the LogData back.
package serviceclient

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import binder.ProxyBase
import gmsclient.RemoteService
import gmsclient.ServiceClient
import service.LogData

class LoggingServiceProxy(remote: IBinder) : ProxyBase(remote, DESCRIPTOR), RemoteService

class LoggingClient(binder: IBinder?) : ServiceClient(binder) {
    override fun wrap(binder: IBinder) = LoggingServiceProxy(binder)
}

class LoggingService : Binder() {
    val received = ArrayList<LogData?>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        received.add(if (data.readInt() == 0) null else LogData(data.readString()))
        return true
    }
}

const val DESCRIPTOR = "serviceclient.LoggingService"
