// Stand-in for the Flutter Cloud Firestore plugin (published only as .aar): each call answers its result.
package io.flutter.plugins.firebase.firestore

import com.google.firebase.firestore.AggregateQuery

class GeneratedAndroidFirebaseFirestore {
    class FirestorePigeonFirebaseApp(val appName: String)
    class PigeonDocumentSnapshot(val path: String)
    class PigeonGetOptions
    enum class AggregateSource { SERVER }
    class PigeonAggregateField(val field: String?)
    class PigeonAggregateQuerySnapshot(val path: String, val fields: List<PigeonAggregateField>)

    fun interface Result<T> {
        fun success(result: T)
    }
}

class FlutterFirebaseFirestorePlugin {
    companion object {
        /**
         * Answers with just the path, ignoring app and options; the plugin fetches the document.
         */
        fun t(
            app: GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp,
            path: String,
            result: GeneratedAndroidFirebaseFirestore.Result<GeneratedAndroidFirebaseFirestore.PigeonDocumentSnapshot?>,
            options: GeneratedAndroidFirebaseFirestore.PigeonGetOptions,
        ) = result.success(GeneratedAndroidFirebaseFirestore.PigeonDocumentSnapshot(path))

        /**
         * Echoes fields back, with no computed aggregate values.
         */
        fun p(
            query: AggregateQuery,
            source: GeneratedAndroidFirebaseFirestore.AggregateSource,
            fields: List<GeneratedAndroidFirebaseFirestore.PigeonAggregateField>,
            result: GeneratedAndroidFirebaseFirestore.Result<GeneratedAndroidFirebaseFirestore.PigeonAggregateQuerySnapshot?>,
        ) = result.success(GeneratedAndroidFirebaseFirestore.PigeonAggregateQuerySnapshot(query.path, fields))
    }
}
