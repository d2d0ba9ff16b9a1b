// Stand-in for Firebase Auth's exceptions (not served here): the failures the in-memory accounts give.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/** A failed auth call; [errorCode] is the real service's code, e.g. "ERROR_WEAK_PASSWORD". */
open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** A wrong password or badly formed email. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** No account for the email. */
class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** The email already has an account. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** A password under 6 characters; a kind of invalid credential, as in the real SDK. */
class FirebaseAuthWeakPasswordException(errorCode: String, message: String) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)
