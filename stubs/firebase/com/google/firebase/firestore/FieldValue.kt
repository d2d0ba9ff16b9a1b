// Stand-in for Cloud Firestore's FieldValue, Blob and SetOptions (not served here).
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** A write that depends on the field's value before it (or on the write time), resolved by the store. */
abstract class FieldValue internal constructor() {
    /** What the field holds after this write, given what it held before ([old] is null when absent). */
    internal abstract fun resolve(old: Any?, now: Timestamp): Any?

    private object ServerTimestamp : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp) = now
    }

    internal object Delete : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp): Any? =
            throw IllegalArgumentException("delete() goes only in update or a merging set")
    }

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp): Any? {
            val list = (old as? List<*>)?.toMutableList() ?: mutableListOf()
            for (e in elements.map(::plain)) if (e !in list) list += e
            return list
        }
    }

    companion object {
        /** The time of the write, stored as a [Timestamp]. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        /** Removes the field (in update and in a merging set). */
        @JvmStatic
        fun delete(): FieldValue = Delete

        /** Appends the elements not already in the array (making one when the field is not an array). */
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.toList())
    }
}

/** Immutable bytes, the only way to store binary data. */
class Blob private constructor(private val bytes: ByteArray) {
    fun toBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?) = other is Blob && other.bytes.contentEquals(bytes)

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Blob = Blob(bytes.copyOf())
    }
}

/** How `set` treats fields it is not given: kept only with [merge]. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
