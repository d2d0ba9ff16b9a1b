package com.peltara.app

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

/**
 * Reads the state's current value when called, so the latest entered code is joined.
 */
suspend fun pairJoin(user: FirebaseUser, code: MutableState<String>) {
    joinInvite(user, code.value)
}
