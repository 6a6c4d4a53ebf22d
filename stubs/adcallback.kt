// Stand-in for the ads SDK's load callback (Play services ads, not served as a jar).
package adcallback

fun interface LoadCallback {
    /** [code] 3 is "no fill". */
    fun onAdFailedToLoad(code: Int)
}
