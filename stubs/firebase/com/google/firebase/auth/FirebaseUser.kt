// Stand-in for Firebase Auth's user, sign-in result and profile change (not served here).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** One account's user; the same object comes back on each sign-in, so its profile is kept. */
class FirebaseUser internal constructor(val uid: String, val email: String?, val isAnonymous: Boolean) {
    @Volatile
    var displayName: String? = null
        private set

    /** Applies only what the request set: a name set to null clears it. */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        if (request.setsDisplayName) displayName = request.displayName
        return Tasks.forResult(null)
    }
}

/** What a sign-in or sign-up gives back. */
interface AuthResult {
    val user: FirebaseUser?
}

class UserProfileChangeRequest private constructor(
    internal val setsDisplayName: Boolean,
    val displayName: String?,
) {
    class Builder {
        private var setsDisplayName = false
        private var displayName: String? = null

        fun setDisplayName(name: String?): Builder = apply {
            setsDisplayName = true
            displayName = name
        }

        fun build() = UserProfileChangeRequest(setsDisplayName, displayName)
    }
}
