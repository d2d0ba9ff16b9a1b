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
            throw IllegalArgumentException("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
    }

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp): Any? {
            val list = (old as? List<*>)?.toMutableList() ?: mutableListOf()
            for (e in elements.map(::element)) if (list.none { same(it, e) }) list += e
            return list
        }
    }

    private class ArrayRemove(val elements: List<Any?>) : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp): Any? {
            val gone = elements.map(::element)
            return (old as? List<*>)?.filter { x -> gone.none { same(x, it) } }.orEmpty()
        }
    }

    private class Increment(val by: Long) : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp): Any? = when (old) {
            is Long -> old + by
            is Double -> old + by
            else -> by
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

        @JvmStatic
        fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.toList())

        /** Adds to a number field (one that is absent or not a number becomes [by]). */
        @JvmStatic
        fun increment(by: Long): FieldValue = Increment(by)
    }
}

/** Immutable bytes, the only way to store binary data. */
class Blob private constructor(private val bytes: ByteArray) : Comparable<Blob> {
    fun toBytes(): ByteArray = bytes.copyOf()

    /** Byte by byte, unsigned, then by length. */
    override fun compareTo(other: Blob): Int {
        for (i in 0 until minOf(bytes.size, other.bytes.size)) {
            val c = (bytes[i].toInt() and 0xff).compareTo(other.bytes[i].toInt() and 0xff)
            if (c != 0) return c
        }
        return bytes.size.compareTo(other.bytes.size)
    }

    override fun equals(other: Any?) = other is Blob && other.bytes.contentEquals(bytes)

    override fun hashCode() = bytes.contentHashCode()

    override fun toString() = "Blob(${bytes.size} bytes)"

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
