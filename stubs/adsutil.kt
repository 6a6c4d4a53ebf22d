// Stand-in for the ads SDK's executors (Play services ads, not served as a jar).
package adsutil

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AdExecutors {
    val background: Executor = Executors.newSingleThreadExecutor()
}
