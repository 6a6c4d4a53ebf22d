// Stand-in for Cloud Firestore's client (published only as .aar): a query completes its source.
package com.google.firebase.firestore.core

import tasks.CompletionSource

class Query(val path: String)

class FirestoreClient {
    companion object {
        fun k(client: FirestoreClient, query: Query, documents: List<*>, source: CompletionSource) = source.setResult(documents)
    }
}
