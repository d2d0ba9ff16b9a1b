// Stand-in for Cloud Firestore's queries and collection references (not served here): run over the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The documents of one collection that pass every filter, in the given order (by id when none), up to a limit. */
open class Query internal constructor(
    internal val store: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<List<String>, Direction>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val v = plain(value)
        return where(field) { same(it, v) }
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        val vs = values.map(::plain)
        return where(field) { x -> vs.any { same(x, it) } }
    }

    fun whereArrayContains(field: String, value: Any?): Query {
        val v = plain(value)
        return where(field) { x -> x is List<*> && x.any { same(it, v) } }
    }

    /** As in the real one, documents without [field] drop out of the results. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(store, collectionPath, filters, orders + (fieldPath(field) to direction), limit)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(store, collectionPath, filters, orders, limit)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    /** Hears the results now and after every write to the collection. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        store.watch(collectionPath, ::run, listener)

    private fun where(field: String, test: (Any?) -> Boolean): Query {
        val path = fieldPath(field)
        val filter = { data: Map<String, Any?> -> lookup(data, path).let { it !== Absent && test(it) } }
        return Query(store, collectionPath, filters + filter, orders, limit)
    }

    private fun run(): QuerySnapshot {
        val docs = store.readAll(collectionPath).filter { (_, data) ->
            filters.all { it(data) } && orders.all { lookup(data, it.first) !== Absent }
        }.sortedWith { (idA, a), (idB, b) ->
            for ((field, dir) in orders) {
                val c = valueOrder(lookup(a, field), lookup(b, field))
                if (c != 0) return@sortedWith if (dir == Direction.DESCENDING) -c else c
            }
            // Ties go by id, in the direction of the last order.
            if (orders.lastOrNull()?.second == Direction.DESCENDING) idB.compareTo(idA) else idA.compareTo(idB)
        }.let { if (limit != null) it.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()) else it }
        return QuerySnapshot(docs.map { (id, data) -> QueryDocumentSnapshot(DocumentReference(store, "$collectionPath/$id"), data) })
    }
}

class CollectionReference internal constructor(store: FirebaseFirestore, path: String) : Query(store, path) {
    val id: String get() = collectionPath.substringAfterLast('/')

    val path: String get() = collectionPath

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
