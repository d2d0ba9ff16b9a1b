package com.peltara.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

// Adapts a ListenerRegistration to the DisposableEffectResult contract.
private class ListenerDisposable(private val reg: ListenerRegistration) : DisposableEffectResult {
    /**
     * Removing the registration stops snapshot callbacks once the effect leaves composition.
     */
    override fun dispose() = reg.remove()
}
