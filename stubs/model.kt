// Stand-in for the Facebook SDK's on-device model (served only as .aar; the model itself can't be
// had): each row is labelled from its text feature by a small keyword table, "other" when nothing
// matches.
package model

enum class ModelTask {
    MTML_APP_EVENT_PREDICTION,
}

object ModelManager {
    private val keywords = linkedMapOf(
        "add to cart" to "add_to_cart",
        "buy" to "purchase",
        "checkout" to "purchase",
        "sign up" to "complete_registration",
        "register" to "complete_registration",
        "search" to "search",
    )

    /**
     * Ignores task and dense, unlike the SDK.
     */
    fun predict(task: ModelTask, dense: Array<FloatArray>, texts: Array<String>): Array<String>? =
        Array(texts.size) { row -> keywords.entries.firstOrNull { it.key in texts[row].lowercase() }?.value ?: "other" }
}
