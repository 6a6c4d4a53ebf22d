// Stand-in for posthog-android's logger interface (published only as .aar).
package logging

interface Logger {
    fun log(message: String)
}
