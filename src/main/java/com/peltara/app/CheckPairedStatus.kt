/*
 * Checks whether the user is still paired under code; runCatching swallows any failure.
 */
package com.peltara.app

import com.google.firebase.auth.FirebaseUser

suspend fun checkPairedStatus(user: FirebaseUser, code: String) {
    runCatching { checkStillPaired(user.uid, code) }
}
