/*
 * Turns each tracked click into prediction inputs and keeps the events that predictions yield.
 * attachListener gives a view its own ClickHandler, which describes the clicked view as JSON.
 * buildDenseFeatures and buildTextFeature derive numbers and a lowercased key from that JSON, the
 * activity name and the language. processPrediction appends each result to trackedEvents, which
 * can be written and read from any thread.
 */
package app.tasks

import android.view.View
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object ClickTracking {
    /** The app events recorded from predictions, newest last. */
    val trackedEvents = CopyOnWriteArrayList<JSONObject>()

    fun attachListener(view: View, rootView: View, activityName: String) =
        view.setOnClickListener(ClickHandler(rootView, activityName))

    /** Numbers describing the clicked view from its [json]; null when it describes no view. */
    fun buildDenseFeatures(language: String, json: JSONObject): FloatArray? {
        val className = json.optString("classname")
        // A JSON with no classname, such as an empty object, gives null, so no features are built.
        if (className.isEmpty()) return null
        // For example, a Button reading "Buy now" with no children under an "en-US" language gives
        // [1, 7, 0, 1].
        return floatArrayOf(
            if (className.endsWith("Button")) 1f else 0f,
            json.optString("text").length.toFloat(),
            json.optInt("child_count").toFloat(),
            if (language.startsWith("en")) 1f else 0f,
        )
    }

    fun buildTextFeature(buttonText: String, activityName: String, language: String) =
        "$activityName | $buttonText | $language".lowercase()

    fun processPrediction(event: String, buttonText: String, dense: FloatArray) {
        trackedEvents.add(JSONObject().put("event", event).put("button_text", buttonText).put("dense", dense.joinToString(",")))
    }
}
