package com.peltara.app

import com.google.firebase.auth.FirebaseUser

/** Creates an invite for the user. */
suspend fun inviteUser(user: FirebaseUser) {
    // Nothing is caught here, so a failure in createInvite reaches the caller.
    createInvite(user)
}
