// Stand-in for Cloud Firestore (published only as .aar): a listener registration, the callback that
// removes it on stop, and an aggregate query.
package com.google.firebase.firestore

class ListenerRegistration {
    var active = true

    fun remove() {
        active = false
    }
}

class r_2(private val registration: ListenerRegistration) : Runnable {
    override fun run() = registration.remove()
}

class AggregateQuery(val path: String)
