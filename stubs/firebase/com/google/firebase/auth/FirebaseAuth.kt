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
        val account = synchronized(lock) { accounts[email.lowercase()] }
            ?: return Tasks.forException(FirebaseAuthException("No account has this email."))
        if (account.password != password) return Tasks.forException(FirebaseAuthException("Wrong password."))
        return signIn(account.user)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        requireText(email)
        requireText(password)
        val key = email.lowercase() // addresses are case-insensitive
        val user = synchronized(lock) {
            if (key in accounts) null
            else FirebaseUser(newUid(), key, false).also { accounts[key] = Account(password, it) }
        } ?: return Tasks.forException(FirebaseAuthException("This email already has an account."))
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

    private fun requireText(s: String?) {
        require(!s.isNullOrEmpty()) { "Enter an email and a password." }
    }

    private class Result(override val user: FirebaseUser?) : AuthResult

    companion object {
        private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        private fun newUid() = String(CharArray(28) { ALPHANUMERIC.random() })
    }
}
