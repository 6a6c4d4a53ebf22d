package app.tasks

import android.content.Context
import sdk.Sdk

/** Each view path's last predicted event, in the app's SharedPreferences. */
object PredictionStore {
    const val PREFERENCES = "app.tasks.predictions"

    /**
     * apply() writes in the background. A later save for the same path replaces the earlier event.
     */
    fun save(pathId: String, event: String) =
        Sdk.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(pathId, event).apply()
}
