package com.peltara.app

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.UserProfileChangeRequest
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/** Submit of the auth form. Sign-in uses email and password; sign-up creates the
 *  account and then sets the trimmed name as displayName, without cancellation. */
suspend fun submitAuth(
    signUp: MutableState<Boolean>,
    email: MutableState<String>,
    pass: MutableState<String>,
    name: MutableState<String>,
) {
    if (!signUp.value) {
        // Email is trimmed; the password is passed as typed, spaces included.
        getAuth().signInWithEmailAndPassword(email.value.trim(), pass.value).await()
    } else {
        // Not cancellable, so leaving the screen mid-way still sets the displayName on an account
        // that already exists.
        withContext(NonCancellable) {
            val result = getAuth().createUserWithEmailAndPassword(email.value.trim(), pass.value).await()
            result.user!!.updateProfile(UserProfileChangeRequest.Builder()
                .setDisplayName(name.value.trim()).build()).await()
        }
    }
}
