package app.tasks

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object ViewHierarchy {
    /** The clickable views under [root], [root] included, in depth-first order. */
    fun collectViews(root: View): List<View> {
        val views = ArrayList<View>()
        // A clickable group comes before its own children.
        if (root.isClickable) views.add(root)
        if (root is ViewGroup) {
            // Non-clickable groups are still searched, so clickable views under plain layouts are
            // found.
            for (i in 0 until root.childCount) views.addAll(collectViews(root.getChildAt(i)))
        }
        return views
    }

    /** A view's text; a group's is its children's, joined by spaces. */
    fun getViewText(view: View): String = when (view) {
        is TextView -> view.text?.toString() ?: ""
        is ViewGroup -> (0 until view.childCount).map { getViewText(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }
}
