// Stand-in for Play services' client API types (served only as .aar).
package api

/** One API's client; connected between connect() and disconnect(). */
open class ApiClient {
    var connected = false

    fun connect() {
        connected = true
    }

    fun disconnect() {
        connected = false
    }
}

class ApiDescriptor

class Status(val statusCode: Int)

class ApiError(val status: Status) : Exception("Status code ${status.statusCode}")
