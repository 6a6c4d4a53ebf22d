// Stand-in for the Flutter Google Mobile Ads plugin's consent form listener (published only as .aar).
package io.flutter.plugins.googlemobileads.usermessagingplatform

import consent.FormFailure

class a_2 {
    var error: FormFailure? = null

    fun onConsentFormDismissed(error: FormFailure?) {
        this.error = error
    }
}
