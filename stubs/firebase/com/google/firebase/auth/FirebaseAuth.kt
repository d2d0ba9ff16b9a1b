// Stand-in for Firebase Auth (not served here): in-memory accounts for one process.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

/** Accounts (email and password) and the signed-in user, kept in memory for this process. */
class FirebaseAuth private constructor() {
    /** Told once when added, then on every sign-in and sign-out, on the main thread. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val password: String, val user: FirebaseUser)

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    // Made at each use: a plain JVM has no main looper until Robolectric (or Android) sets one up,
    // and a test runner may set up a new one.
    private val main: Handler get() = Handler(Looper.getMainLooper())

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val uid: String? get() = currentUser?.uid

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        requireText(email)
        requireText(password)
        badEmail(email)?.let { return it }
        val account = synchronized(lock) { accounts[email.lowercase()] }
            ?: return Tasks.forException(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted."))
        if (account.password != password) return Tasks.forException(FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_CREDENTIAL", "The supplied auth credential is incorrect, malformed or has expired."))
        return signIn(account.user)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        requireText(email)
        requireText(password)
        badEmail(email)?.let { return it }
        if (password.length < 6) return Tasks.forException(FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
            "The given password is invalid. [ Password should be at least 6 characters ]"))
        val key = email.lowercase() // addresses are case-insensitive
        val user = synchronized(lock) {
            if (key in accounts) null
            else FirebaseUser(newUid(), key, false).also { accounts[key] = Account(password, it) }
        } ?: return Tasks.forException(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
            "The email address is already in use by another account."))
        return signIn(user)
    }

    /** Keeps an anonymous user that is already signed in, as the real service does; else makes a new one. */
    fun signInAnonymously(): Task<AuthResult> =
        signIn(currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(newUid(), null, true))

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        return Tasks.forResult(Result(user))
    }

    private fun notifyListeners() {
        for (l in listeners) main.post { if (l in listeners) l.onAuthStateChanged(this) }
    }

    /** The failure the service gives a malformed address, or null when [email] looks like one. */
    private fun badEmail(email: String): Task<AuthResult>? =
        if (EMAIL.matches(email)) null
        else Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
            "The email address is badly formatted."))

    private fun requireText(s: String?) {
        require(!s.isNullOrEmpty()) { "Given String is empty or null" }
    }

    private class Result(override val user: FirebaseUser?) : AuthResult

    companion object {
        private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+")
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        private fun newUid() = String(CharArray(28) { ALPHANUMERIC.random() })
    }
}
