// Stand-in for Play services' logging service types (served only as .aar).
package service

import android.os.Parcel
import android.os.Parcelable

typealias BaseClient = gmsclient.ServiceClient

class LogData(val message: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(message)

    override fun describeContents() = 0
}
