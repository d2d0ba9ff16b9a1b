// Stand-in for Cloud Firestore's value handling (not served here): what a written value becomes, and value order.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/** What [lookup] gives for a field that is not there (a stored null is a value). */
internal object Absent

private val EPOCH = Timestamp(0, 0)

/**
 * What Firestore stores for [v]: Int/Short/Byte as Long, Float as Double, Date as Timestamp, maps and lists as
 * fresh copies; a [FieldValue] is resolved against [old], the field's value before.
 */
internal fun encode(v: Any?, old: Any?, now: Timestamp): Any? = when (v) {
    null, is Boolean, is String, is Long, is Double, is Timestamp, is Blob, is DocumentReference -> v
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is FieldValue -> v.resolve(old, now)
    is Map<*, *> -> encodeMap(v, now)
    is List<*> -> v.map(::element)
    is Array<*> -> v.map(::element)
    else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${v.javaClass.name}")
}

internal fun encodeMap(map: Map<*, *>, now: Timestamp): MutableMap<String, Any?> =
    map.entries.associateTo(LinkedHashMap()) { (k, v) -> key(k) to encode(v, null, now) }

/** An array element: no FieldValue and no nested array, as in the real one. */
internal fun element(v: Any?): Any? {
    require(v !is FieldValue) { "Invalid data. FieldValue is not supported inside arrays" }
    require(v !is List<*> && v !is Array<*>) { "Invalid data. Nested arrays are not supported" }
    return encode(v, null, EPOCH)
}

/** A value given to a query filter. */
internal fun plain(v: Any?): Any? {
    require(v !is FieldValue) { "Invalid Query. FieldValue can't be used in a query" }
    return encode(v, null, EPOCH)
}

/** A merging set: nested maps merge into the maps there, [FieldValue.delete] removes. */
internal fun merge(old: Map<String, Any?>, data: Map<*, *>, now: Timestamp): MutableMap<String, Any?> {
    val out = LinkedHashMap(old)
    for ((k, v) in data) {
        val name = key(k)
        when {
            v === FieldValue.Delete -> out.remove(name)
            v is Map<*, *> && v.isNotEmpty() -> out[name] = merge(asFields(out[name]).orEmpty(), v, now)
            else -> out[name] = encode(v, out[name], now)
        }
    }
    return out
}

/** Writes [value] at the field [path] of this (copied) map, copying and creating the maps on the way. */
internal fun MutableMap<String, Any?>.update(path: List<String>, value: Any?, now: Timestamp) {
    val name = path[0]
    if (path.size == 1) {
        if (value === FieldValue.Delete) remove(name) else this[name] = encode(value, this[name], now)
        return
    }
    val inner = asFields(this[name])
    if (inner == null && value === FieldValue.Delete) return
    this[name] = LinkedHashMap(inner.orEmpty()).apply { update(path.drop(1), value, now) }
}

/** A dotted field path such as "pubkeys.<uid>", split. */
internal fun fieldPath(field: String): List<String> {
    val parts = field.split('.')
    require(parts.none { it.isEmpty() }) {
        "Invalid field path ($field). Paths must not be empty, begin with '.', end with '.', or contain '..'"
    }
    return parts
}

/** The value at [path] in [fields], or [Absent]. */
internal fun lookup(fields: Map<String, Any?>?, path: List<String>): Any? {
    var at: Any? = fields ?: return Absent
    for (name in path) {
        val map = asFields(at) ?: return Absent
        if (!map.containsKey(name)) return Absent
        at = map[name]
    }
    return at
}

/** A deep copy, so a reader can't change what the store holds. */
internal fun copy(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { (k, x) -> k to copy(x) }
    is List<*> -> v.mapTo(ArrayList(), ::copy)
    else -> v
}

internal fun same(a: Any?, b: Any?) = valueOrder(a, b) == 0

/** Firestore's order of values: null, booleans, numbers (Long and Double together), timestamps, strings, ... */
internal fun valueOrder(a: Any?, b: Any?): Int {
    val c = rank(a).compareTo(rank(b))
    if (c != 0) return c
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Double -> a.compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is Blob -> a.compareTo(b as Blob)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        is List<*> -> {
            val other = b as List<*>
            (0 until minOf(a.size, other.size)).map { valueOrder(a[it], other[it]) }.firstOrNull { it != 0 }
                ?: a.size.compareTo(other.size)
        }
        is Map<*, *> -> valueOrder(
            a.entries.sortedBy { it.key as String }.flatMap { listOf(it.key, it.value) },
            (b as Map<*, *>).entries.sortedBy { it.key as String }.flatMap { listOf(it.key, it.value) },
        )
        else -> 0
    }
}

internal fun randomId(length: Int): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    return String(CharArray(length) { chars.random() })
}

private fun rank(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is Blob -> 5
    is DocumentReference -> 6
    is List<*> -> 7
    is Map<*, *> -> 8
    else -> 9
}

private fun key(k: Any?) = k as? String ?: throw IllegalArgumentException("Invalid data. Map keys must be strings")

@Suppress("UNCHECKED_CAST")
private fun asFields(v: Any?) = v as? Map<String, Any?>
