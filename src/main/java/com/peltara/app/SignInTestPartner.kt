package com.peltara.app

import com.google.firebase.auth.UserProfileChangeRequest
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/** Signs in anonymously and names the user "Test Partner", wrapped in [NonCancellable]. */
suspend fun signInTestPartner() {
    // Not cancellable, so cancelling the caller cannot leave the new anonymous user unnamed.
    withContext(NonCancellable) {
        val result = getAuth().signInAnonymously().await()
        result.user!!.updateProfile(UserProfileChangeRequest.Builder()
            .setDisplayName("Test Partner").build()).await()
    }
}
