// Stand-in for Cloud Firestore's queries and collection references (not served here): run over the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The documents of one collection that pass every filter, by id. */
open class Query internal constructor(
    internal val store: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val v = plain(value)
        return where(field) { it == v }
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    /** Hears the results now and after every write to the collection. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        store.watch(collectionPath, ::run, listener)

    private fun where(field: String, test: (Any?) -> Boolean): Query {
        val path = fieldPath(field)
        val filter = { data: Map<String, Any?> -> lookup(data, path).let { it !== Absent && test(it) } }
        return Query(store, collectionPath, filters + filter)
    }

    private fun run(): QuerySnapshot {
        val docs = store.readAll(collectionPath).filter { (_, data) -> filters.all { it(data) } }
        return QuerySnapshot(docs.map { (id, data) -> QueryDocumentSnapshot(DocumentReference(store, "$collectionPath/$id"), data) })
    }
}

class CollectionReference internal constructor(store: FirebaseFirestore, path: String) : Query(store, path) {
    /** A reference with a new random 20-character id. */
    fun document(): DocumentReference = document(randomId(20))

    fun document(id: String): DocumentReference = store.document("$collectionPath/$id")

    /** Writes [data] as a new document with a random id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }
}
