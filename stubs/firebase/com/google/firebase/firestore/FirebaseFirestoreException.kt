// Stand-in for Cloud Firestore's exception and listener types (not served here).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND }
}

/** Hears snapshots on the main thread; [error] is always null here (the in-memory store cannot fail). */
fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Stops a snapshot listener; nothing more is delivered after [remove]. */
interface ListenerRegistration {
    fun remove()
}
