package app.tasks

import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Sends each click on a tracked view of [activityName] to prediction, as ActionTask kind 0. */
class ClickHandler(private val rootView: View, val activityName: String) : View.OnClickListener {
    override fun onClick(view: View) {
        val text = ViewHierarchy.getViewText(view)
        val json = JSONObject()
            .put("classname", view.javaClass.simpleName)
            .put("text", text)
            .put("child_count", (view as? ViewGroup)?.childCount ?: 0)
        // Prediction runs on the shared single thread, so clicks are handled one at a time and in
        // click order.
        executor.execute(ActionTask(json, text, this, pathId(view)))
    }

    /** The activity's name and the child indexes from the root view down to [view]. */
    private fun pathId(view: View): String {
        val indexes = ArrayList<Int>()
        var child = view
        // Stops at rootView, or at the top of the tree when the view is not under rootView.
        while (child !== rootView) {
            val parent = child.parent as? ViewGroup ?: break
            // Inserting at the front gives root-to-view order.
            indexes.add(0, parent.indexOfChild(child))
            child = parent
        }
        // The root's first child's second child in "Main" gives "Main/0/1". rootView itself gives
        // "Main/".
        return activityName + "/" + indexes.joinToString("/")
    }

    companion object {
        /**
         * Every handler shares this thread, so waiting on an empty submitted task waits for all
         * earlier predictions.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
