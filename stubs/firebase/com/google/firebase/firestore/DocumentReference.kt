// Stand-in for Cloud Firestore's document reference (not served here): reads and writes the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val store: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String): CollectionReference = store.collection("$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void?> = store.write(path) { _, now -> encodeMap(data, now) }

    /** With [SetOptions.merge], writes only the given fields, merging nested maps into what is there. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = store.write(path) { old, now ->
        if (options.merge) merge(old.orEmpty(), data, now) else encodeMap(data, now)
    }

    /** Writes the given dotted field paths of an existing document; fails with NOT_FOUND when it is missing. */
    fun update(data: Map<String, Any?>): Task<Void?> = store.write(path) { old, now ->
        if (old == null) throw FirebaseFirestoreException("Nothing at $path to update",
            FirebaseFirestoreException.Code.NOT_FOUND)
        LinkedHashMap(old).apply { for ((field, value) in data) update(fieldPath(field), value, now) }
    }

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    /** Deletes the document but not its sub-collections, as the real one does. */
    fun delete(): Task<Void?> = store.write(path) { _, _ -> null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        store.watch(path, ::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(this, store.read(path))
}
