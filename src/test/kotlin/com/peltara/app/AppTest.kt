/*
 * Robolectric UI tests drive sign-up, sign-in, pairing and cancelling through the text on screen.
 * They then read Firestore directly to check what was stored. One process plays both phones:
 * otherPhone signs out and clears the preferences between users, so each sign-in starts from the
 * first screen.
 */
package com.peltara.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The empty compose rule starts no activity, so each test opens the app itself through
     * launchApp.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * onNodeWithText needs exactly one match, so an absent or repeated label fails the test.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Starts from the sign-in screen and switches to sign-up first.
     */
    private fun createAccount(name: String, email: String) {
        tap("New here? Create an account")
        type("Your name", name)
        type("Email", email)
        type("Password", "secret1")
        tap("Create account")
        // Lets the screen settle after sign-up before the caller reads the current user.
        rule.waitForIdle()
    }

    /**
     * Reads the stored coupleId straight from the user's document; it is null when the user is not
     * paired.
     */
    private fun coupleIdOf(user: FirebaseUser) = runBlocking { userRef(user.uid).get().await().getString("coupleId") }

    /** The other phone: nobody signed in, nothing set up. */
    private fun otherPhone() {
        getAuth().signOut()
        // commit writes synchronously, so the preferences are empty before the next step runs.
        prefs(app).edit().clear().commit()
        rule.waitForIdle()
    }

    @Test
    fun twoNewUsersPairAndReachHome() {
        freshPhone()
        grantSetup()
        launchApp()
        createAccount("Alex", "alex.app@test.dev")
        tap("Create an invite")
        rule.waitForIdle()
        val alex = getAuth().currentUser!!
        val code = coupleIdOf(alex)!!
        // The invite screen must show the code that was stored as the couple id.
        rule.onNodeWithText(code).assertExists()

        otherPhone()
        createAccount("Sam", "sam.app@test.dev")
        val sam = getAuth().currentUser!!
        // Sam joins with Alex's code. The couple then exists, so the app moves on to the "Almost
        // there" setup step.
        type("Invite code", code)
        tap("Join")
        rule.waitForIdle()
        rule.onNodeWithText("Almost there").assertExists()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("You & Alex").assertExists()

        // Alex's phone got the partner: it moves on from waiting to setup, then Home.
        otherPhone()
        type("Email", "alex.app@test.dev")
        type("Password", "secret1")
        tap("Sign in")
        rule.waitForIdle()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("You & Sam").assertExists()
        // The members list has no guaranteed order, so both sides are sorted before comparing.
        val members = runBlocking { coupleRef(code).get().await().get("members") }
        assertEquals(listOf(alex.uid, sam.uid).sorted(), (members as List<*>).map { it.toString() }.sorted())
    }

    @Test
    fun wrongPasswordShowsAnError() {
        freshPhone()
        val user = newAccount("Alex")
        launchApp()
        type("Email", user.email!!)
        type("Password", "wrong-password")
        tap("Sign in")
        rule.waitForIdle()
        rule.onNodeWithText("Wrong password.").assertExists()
    }

    @Test
    fun wrongCodeShowsAnError() {
        freshPhone()
        signIn(newAccount("Sam"))
        launchApp()
        type("Invite code", "NOPE42")
        tap("Join")
        rule.waitForIdle()
        // The error message quotes the code that was typed.
        rule.onNodeWithText("No invite has the code \"NOPE42\". Check it and try again.").assertExists()
    }

    @Test
    fun cancelWhileWaitingReturnsToPairing() {
        freshPhone()
        val user = newAccount("Alex")
        signIn(user)
        launchApp()
        tap("Create an invite")
        rule.waitForIdle()
        val code = coupleIdOf(user)!!
        tap("Cancel")
        rule.waitForIdle()
        rule.onNodeWithText("Create an invite").assertExists()
        // Cancelling must clear the user's coupleId and also delete the couple document.
        assertEquals(null, coupleIdOf(user))
        assertEquals(false, runBlocking { coupleRef(code).get().await().exists() })
    }
}
