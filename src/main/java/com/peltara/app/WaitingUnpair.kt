/*
 * Unpairs by passing the user's uid and the given code to unpair.
 */
package com.peltara.app

import com.google.firebase.auth.FirebaseUser

suspend fun waitingUnpair(user: FirebaseUser, code: String) {
    unpair(user.uid, code)
}
