// Stand-in for the Play Store's install referrer service: answers with the referrer it was given,
// and with RemoteException when it has none.
package referrer

import android.os.Bundle
import android.os.RemoteException
import com.android.installreferrer.api.ReferrerDetails

class ReferrerClient(private val referrer: String?) {
    var connected = true

    fun installReferrer(): ReferrerDetails {
        if (referrer == null) throw RemoteException("No install referrer")
        return ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
    }

    fun endConnection() {
        connected = false
    }
}
