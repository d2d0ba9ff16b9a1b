package com.peltara.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

/** Removes the Firestore listener when the effect leaves composition. */
class ListenerDisposable(private val reg: ListenerRegistration) : DisposableEffectResult {

    /**
     * Stops the Firestore listener so it does not outlive the effect.
     */
    override fun dispose() {
        reg.remove()
    }
}
