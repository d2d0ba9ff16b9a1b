package com.peltara.app

import com.google.firebase.auth.FirebaseUser

// Failures are ignored; the next refresh tries again.
class RefreshPairingCheck(private val user: FirebaseUser, private val code: String) {
    suspend fun run() {
        // Every Throwable is caught and dropped, so run() never throws.
        runCatching { checkStillPaired(user.uid, code) }
    }
}
