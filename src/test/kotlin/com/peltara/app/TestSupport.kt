package com.peltara.app

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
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
    phones.clear()
    Vault.clear(app)
    // FileProvider keeps its roots per authority for the whole process, but each test has a new cache dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Updates.release = null
    Updates.later = false
}

/** A new account with a unique email and the password "secret1"; nobody is signed in afterwards. */
fun newAccount(name: String): FirebaseUser = runBlocking {
    val email = "${name.lowercase()}${accounts.incrementAndGet()}@test.dev"
    val user = getAuth().createUserWithEmailAndPassword(email, "secret1").await().user!!
    user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build()).await()
    getAuth().signOut()
    user
}

/** Signs [user] in on the phone in hand. */
fun signIn(user: FirebaseUser) = runBlocking {
    getAuth().signInWithEmailAndPassword(user.email!!, "secret1").await()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

// What each partner's phone keeps in its preferences (its key pair, setup, mood) while the other one is in use.
private val phones = mutableMapOf<String, Map<String, *>>()

/**
 * Hands the one Robolectric phone to [user]: their account, their own preferences (and so their own key
 * pair), and a vault that holds only what reaches them.
 */
fun switchTo(user: FirebaseUser) {
    getAuth().uid?.let { phones[it] = prefs(app).all.toMap() }
    val edit = prefs(app).edit().clear()
    phones[user.uid]?.forEach { (k, v) ->
        when (v) {
            is Boolean -> edit.putBoolean(k, v)
            is Int -> edit.putInt(k, v)
            is Long -> edit.putLong(k, v)
            is String -> edit.putString(k, v)
        }
    }
    edit.commit()
    Vault.clear(app)
    signIn(user)
}

/**
 * Alex invites, Sam joins with the code; each phone publishes its own key and has done setup. Alex's
 * phone is in use.
 */
fun pairedCouple(): Couple = runBlocking {
    freshPhone()
    val a = newAccount("Alex")
    val b = newAccount("Sam")
    switchTo(a)
    val code = createInvite(a)
    switchTo(b)
    joinInvite(b, code)
    publishKey(app, code, b.uid)
    prefs(app).edit().putBoolean("setupDone", true).apply()
    switchTo(a)
    publishKey(app, code, a.uid)
    prefs(app).edit().putBoolean("setupDone", true).apply()
    Couple(a, b, code)
}

/** Grants what SetupScreen needs before its Continue opens. */
fun grantSetup() {
    shadowOf(app).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        android.Manifest.permission.POST_NOTIFICATIONS,
    )
    shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
    shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
}

/** Waits up to 10 s for [done]; work on other threads hands back to the main looper, which only runs when idled. */
fun ComposeTestRule.waitFor(done: () -> Boolean) = waitUntil(10_000) { waitForIdle(); done() }

/** Waits until [text] shows, or with [substring] a text that holds it. */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Starts the app as its launcher icon does. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
