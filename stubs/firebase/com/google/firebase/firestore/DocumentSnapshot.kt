// Stand-in for Cloud Firestore's snapshots (not served here): immutable copies of what the in-memory store held.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/** A document as it was when read; [data] is null when it did not exist. */
open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    /** Server timestamps are stored at write time here, so every behaviour gives the same value. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    /** A fresh copy on each call, as the real one gives. */
    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any?>? get() = fields?.let { copy(it) as Map<String, Any?> }

    fun contains(field: String): Boolean = lookup(fields, fieldPath(field)) !== Absent

    /** The value at a dotted field path, or null when absent. */
    operator fun get(field: String): Any? = lookup(fields, fieldPath(field)).let { if (it === Absent) null else copy(it) }

    fun getString(field: String): String? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getBlob(field: String): Blob? = typed(field)

    fun getDate(field: String): Date? = typed<Timestamp>(field)?.toDate()

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun getTimestamp(field: String, behavior: ServerTimestampBehavior): Timestamp? = typed(field)

    override fun toString() = "DocumentSnapshot(${reference.path}, $fields)"

    private inline fun <reified T> typed(field: String): T? = when (val v = get(field)) {
        null -> null
        is T -> v
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

/** A document a query returned: it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any?> get() = super.data!!
}

/** A query's results, in order. */
class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    /** Kotlin sees the real `isEmpty()` both as a property and as a call, so both are here. */
    val isEmpty: Boolean get() = docs.isEmpty()

    @JvmName("isEmptyCall")
    fun isEmpty(): Boolean = docs.isEmpty()

    fun size(): Int = docs.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()
}
