// Stand-in for Cloud Firestore (not served here): one in-memory database for this process.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.TreeMap

/** The process-wide store: documents by collection path and id, and the snapshot listeners on them. */
class FirebaseFirestore private constructor() {
    private val lock = Any()

    // Stored field maps are never changed once put (writes copy), so snapshots may share them.
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch<*>>()

    // Made at each use: a plain JVM has no main looper until Robolectric (or Android) sets one up,
    // and a test runner may set up a new one.
    private val main: Handler get() = Handler(Looper.getMainLooper())

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    fun document(path: String): DocumentReference = DocumentReference(this, path)

    internal fun read(path: String): Map<String, Any?>? =
        synchronized(lock) { collections[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/')) }

    /** The documents of one collection (not of its sub-collections), as (id, fields) by id. */
    internal fun readAll(collection: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(lock) { collections[collection]?.map { it.key to it.value }.orEmpty() }

    /**
     * Replaces the document at [path] with what [change] makes of its fields (null deletes it), then tells the
     * listeners on it and on its collection. A [FirebaseFirestoreException] from [change] fails the task; bad
     * data throws at the call, as the real one does.
     */
    internal fun write(path: String, change: (old: Map<String, Any?>?, now: Timestamp) -> Map<String, Any?>?): Task<Void?> {
        val collection = path.substringBeforeLast('/')
        val id = path.substringAfterLast('/')
        synchronized(lock) {
            val docs = collections.getOrPut(collection) { TreeMap() }
            val new = try {
                change(docs[id], Timestamp.now())
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            if (new == null) docs.remove(id) else docs[id] = new
            for (w in watches.toList()) if (w.key == path || w.key == collection) w.fire()
        }
        return Tasks.forResult(null)
    }

    /** Registers [listener] on a document or collection path [key]; it hears [read] now and after each write. */
    internal fun <T> watch(key: String, read: () -> T, listener: EventListener<T>): ListenerRegistration =
        synchronized(lock) { Watch(key, read, listener).also { watches += it; it.fire() } }

    private inner class Watch<T>(val key: String, val read: () -> T, val listener: EventListener<T>) : ListenerRegistration {
        @Volatile
        private var removed = false

        // Called under the lock, so deliveries are posted in the order of the writes.
        fun fire() {
            val value = read()
            main.post { if (!removed) listener.onEvent(value, null) }
        }

        override fun remove() {
            removed = true
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}
