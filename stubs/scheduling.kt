// Stand-in for the app's scheduling library (published only as .aar).
package scheduling

class StateRefresher(private val refresh: Runnable) {
    fun refresh() = refresh.run()
}
