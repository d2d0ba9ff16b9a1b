package com.peltara.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

/** Removes the given auth state listener when the effect is disposed. */
class AuthListenerDisposable(
    private val listener: FirebaseAuth.AuthStateListener,
) : DisposableEffectResult {
    /**
     * Pass the same listener instance that was added, since removal matches by instance.
     */
    override fun dispose() {
        getAuth().removeAuthStateListener(listener)
    }
}
