// Stand-in for Google's User Messaging Platform consent form API (published only as .aar).
package consent

class LoadedForm

class FormFailure(val message: String)

fun interface FormLoadSuccessListener {
    fun onConsentFormLoadSuccess(form: LoadedForm)
}

fun interface FormLoadFailureListener {
    fun onConsentFormLoadFailure(error: FormFailure)
}
