// Stand-in for the Facebook SDK's internal dialog helpers (served only as .aar).
package fbinternal

import android.net.Uri
import android.os.Bundle

enum class GamingDialog(val rawValue: String) {
    ALERT("alert"),
    APP_INVITE("appinvite"),
    CHALLENGE("challenge"),
    SHARE("share"),
}

object DialogHosts {
    fun dialogAuthority() = "m.facebook.com"
}

object Utility {
    /** An https URI with each entry of [parameters] as a query parameter. */
    @Suppress("DEPRECATION")
    fun buildUri(parameters: Bundle, authority: String, path: String): Uri {
        val builder = Uri.Builder().scheme("https").authority(authority).path(path)
        for (key in parameters.keySet()) {
            builder.appendQueryParameter(key, parameters.get(key)?.toString())
        }
        return builder.build()
    }
}
