// Stand-in for Cloud Firestore's snapshots (not served here): immutable copies of what the in-memory store held.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** A document as it was when read; [data] is null when it did not exist. */
open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    /** Server timestamps are stored at write time here, so the behaviour changes nothing. */
    enum class ServerTimestampBehavior { ESTIMATE }

    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    /** A fresh copy on each call, as the real one gives. */
    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any?>? get() = fields?.let { copy(it) as Map<String, Any?> }

    /** The value at a dotted field path, or null when absent. */
    operator fun get(field: String): Any? = lookup(fields, fieldPath(field)).let { if (it === Absent) null else copy(it) }

    fun getString(field: String): String? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getBlob(field: String): Blob? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun getTimestamp(field: String, behavior: ServerTimestampBehavior): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? = when (val v = get(field)) {
        null -> null
        is T -> v
        else -> throw RuntimeException("$field holds a ${v.javaClass.name}, not a ${T::class.java.name}")
    }
}

/** A document a query returned: it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any?> get() = super.data!!
}

/** A query's results, in order. */
class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) {
    val documents: List<DocumentSnapshot> get() = docs
}
