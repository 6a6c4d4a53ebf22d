// Stand-in for the app's message library (published only as .aar).
package messages

import android.widget.Toast

class ToastController(val toast: Toast?)
