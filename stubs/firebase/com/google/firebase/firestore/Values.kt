// Stand-in for Cloud Firestore's value handling (not served here): what a written value becomes.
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
    is List<*> -> v.map(::plain)
    is Array<*> -> v.map(::plain)
    else -> throw IllegalArgumentException("Can't store a ${v.javaClass.name}")
}

internal fun encodeMap(map: Map<*, *>, now: Timestamp): MutableMap<String, Any?> =
    map.entries.associateTo(LinkedHashMap()) { (k, v) -> key(k) to encode(v, null, now) }

/** A value as stored, outside any document: an array element, or a value given to a query filter. */
internal fun plain(v: Any?): Any? = encode(v, null, EPOCH)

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
    require(parts.none { it.isEmpty() }) { "Bad field path: \"$field\"" }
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

internal fun randomId(length: Int): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    return String(CharArray(length) { chars.random() })
}

private fun key(k: Any?) = k as? String ?: throw IllegalArgumentException("Field names must be strings, not $k")

@Suppress("UNCHECKED_CAST")
private fun asFields(v: Any?) = v as? Map<String, Any?>
