// Stand-in for the Android transport runtime's schedule callback (published only as .aar).
package callbacks

fun interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
