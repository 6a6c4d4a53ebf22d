// Stand-in for the ads SDK's flag registry (Play services ads, not served as a jar): each flag reads
// its default until a value is set for it.
package adsclient

import com.google.android.gms.internal.ads.H7

class FlagRegistry {
    val flags = Flags()

    class Flags {
        val values = HashMap<H7, Any>()
        fun read(flag: H7): Any = values[flag] ?: flag.default
    }

    companion object {
        val instance = FlagRegistry()
    }
}
