// Stand-in for androidx.fragment (published only as .aar): an activity whose support fragments are
// kept by tag and stopped with it.
package androidx.fragment.app

import android.app.Activity

open class Fragment {
    var isRemoving = false

    open fun onStop() {}
}

class FragmentManager {
    private val fragments = LinkedHashMap<String, Fragment>()

    fun findFragmentByTag(tag: String): Fragment? = fragments[tag]

    fun beginTransaction() = FragmentTransaction(this)

    internal fun stop() = fragments.values.forEach { it.onStop() }

    class FragmentTransaction(private val manager: FragmentManager) {
        private val added = LinkedHashMap<String, Fragment>()

        fun add(fragment: Fragment, tag: String) = apply { added[tag] = fragment }

        /**
         * Takes effect at once here; AndroidX commits later, asynchronously.
         */
        fun commitAllowingStateLoss() = manager.fragments.putAll(added)
    }
}

open class FragmentActivity : Activity() {
    val supportFragmentManager = FragmentManager()

    override fun onStop() {
        super.onStop()
        supportFragmentManager.stop()
    }
}
