// Stand-in for Firebase Auth's exception (not served here): the failure the in-memory accounts give.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/** A failed auth call: a wrong password, an unknown email or one that already has an account. */
class FirebaseAuthException(message: String) : FirebaseException(message)
