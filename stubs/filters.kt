// Stand-in for the Facebook SDK's view filter (served only as .aar): password fields are never tracked.
package filters

import android.text.InputType
import android.view.View
import android.widget.TextView

object ViewExclusions {
    fun isExcluded(view: View): Boolean {
        val variation = ((view as? TextView)?.inputType ?: 0) and InputType.TYPE_MASK_VARIATION
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
    }
}
