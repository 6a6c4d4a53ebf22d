/*
 * Runs a short demo under Robolectric and prints each result: a camera status query posted to the
 * main looper, two dialog URIs built from the same parameters, and a UPC-A barcode drawn as one
 * row of blocks.
 */
package app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.shim.Wrapper
import app.tasks.DispatchTask
import common.StatusCheck
import common.StatusQuery
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the app's callers: runs a few of the classes on its own input and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        StatusCheck.available.add("camera")
        Handler(Looper.getMainLooper()).post(DispatchTask(StatusQuery("camera") { println("camera available: $it") }, 2))
        // Idling the main looper runs the posted query before the demo goes on.
        shadowOf(Looper.getMainLooper()).idle()

        val parameters = Bundle().apply { putString("to", "42") }
        println("share dialog: " + Wrapper("share", parameters).delegate)
        println("feed dialog: " + Wrapper("feed", parameters).delegate)

        // Format 15 is UPC_A in FormatNames' numbering, which starts at 1.
        val bars = Wrapper(14).encode("03600029145", 15, null)
        // Each true cell of row 0 prints as a block, and each false cell as a space.
        println("UPC-A 03600029145: " + (0 until bars.width).joinToString("") { if (bars[it, 0]) "█" else " " })
    }
}
