package com.peltara.app

import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.robolectric.Shadows.shadowOf

/** Both partners of a couple paired through the app's own pairing code; [a]'s phone is the one in use. */
class Couple(val a: FirebaseUser, val b: FirebaseUser, val code: String)

private val accounts = AtomicInteger()

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * A fresh phone for each test: the Firestore and Auth stand-ins live for the whole process, so the
 * test signs out and clears what the app keeps in memory between runs.
 */
fun freshPhone() {
    FakeKeyStore.install()
    getAuth().signOut()
    Vault.clear(app)
    Updates.release = null
    Updates.later = false
}

/** A new account with a unique email; the password is "secret1". */
fun newAccount(name: String): FirebaseUser = runBlocking {
    val email = "${name.lowercase()}${accounts.incrementAndGet()}@test.dev"
    val user = getAuth().createUserWithEmailAndPassword(email, "secret1").await().user!!
    user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build()).await()
    user
}

/** Signs [user] in: the phone in hand becomes theirs. */
fun signIn(user: FirebaseUser) = runBlocking {
    getAuth().signInWithEmailAndPassword(user.email!!, "secret1").await()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/**
 * Alex invites, Sam joins with the code, both publish their keys and have done setup; Alex's phone
 * is in use.
 */
fun pairedCouple(): Couple = runBlocking {
    freshPhone()
    val a = newAccount("Alex")
    val b = newAccount("Sam")
    signIn(a)
    val code = createInvite(a)
    signIn(b)
    joinInvite(b, code)
    publishKey(app, code, b.uid)
    signIn(a)
    publishKey(app, code, a.uid)
    prefs(app).edit().putBoolean("setupDone", true).apply()
    Couple(a, b, code)
}

/** Hands the phone to the other partner: their account, and a vault that holds only what reaches them. */
fun switchTo(user: FirebaseUser) {
    Vault.clear(app)
    signIn(user)
}

/** Starts the app as its launcher icon does. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
