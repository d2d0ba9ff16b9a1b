/*
 * Drives MainActivity end to end through Compose for a paired couple, with Robolectric standing in
 * for the one phone. switchTo hands that phone from one partner to the other, so each test
 * alternates acting as one partner and checking what the other sees. Some tests instead read
 * Firestore documents directly through statusRef or momentsRef. Permissions, location, call state,
 * activity results and notifications are set or read through Robolectric shadows, because the app
 * never gets real system callbacks.
 */
package com.peltara.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * An empty rule launches nothing itself; it finds the Compose content of whatever activity
     * launchApp starts.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** Sam's phone: the call permission granted through the Settings checklist, then a call that ends. */
    @Test
    fun callStateShowsOnThePartnersCard() {
        // pairedCouple returns with Alex, c.a, signed in; the next line hands the phone to Sam.
        val c = pairedCouple()
        switchTo(c.b)
        // A location fix lets Sam's status carry a last-seen place, which Alex's card shows below
        // as "Last seen".
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location("gps").apply { latitude = 52.52; longitude = 13.40; time = System.currentTimeMillis() },
        )
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Reads onCall straight from Sam's status document; getBoolean gives null while the field
        // is absent, so the waits compare with true and false explicitly.
        fun samOnCall() = runBlocking { statusRef(c.code, c.b.uid).get().await().getBoolean("onCall") }
        launchApp().use { s ->
            rule.waitFor("Sleepy", substring = true)
            rule.onNodeWithText("Sleepy").performClick()
            rule.onNodeWithContentDescription("Settings").performClick()
            // Settings holds several "Turn on" buttons; this row's title gives the vertical band
            // that picks the right one.
            val title = rule.onNodeWithText("Show when you're on a call").performScrollTo().fetchSemanticsNode().boundsInRoot
            val buttons = rule.onAllNodesWithText("Turn on")
            // Takes the first button whose centre lies between the title's top and 60 px below its
            // bottom; with a title spanning y 400–440, a button centred at 470 matches.
            buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in title.top..title.bottom + 60 }].performClick()
            // Robolectric records the permission request but never answers it, so the test checks
            // that only READ_PHONE_STATE was asked for and delivers the grant itself.
            s.onActivity {
                val p = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(READ_PHONE_STATE), p.requestedPermissions.toList())
                shadowOf(app).grantPermissions(READ_PHONE_STATE)
                it.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // Lets the app react to the grant before the call state changes, so the new state is
            // picked up.
            rule.waitForIdle()
            tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
            rule.waitUntil(5000) { samOnCall() == true }
        }
        // Alex's phone now reads Sam's status and should show the ongoing call on Sam's card.
        switchTo(c.a)
        launchApp().use {
            rule.waitFor("Sam is sleepy", substring = true)
            rule.onNodeWithText("On a call now").assertExists()
            rule.onNodeWithText("Last seen", substring = true).assertExists()
            rule.onNodeWithText("Screen time today", substring = true).assertExists()
        }
        // The phone goes back to Sam, so the idle call state is written under Sam's account.
        switchTo(c.b)
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        rule.waitUntil(5000) { samOnCall() == false }
        switchTo(c.a)
        launchApp().use {
            rule.waitFor("Sam is sleepy", substring = true)
            rule.onNodeWithText("On a call now").assertDoesNotExist()
        }
    }

    /** Rotate turns the photo in the feed at once; Delete takes it out. */
    @Test
    fun momentViewerRotatesAndDeletesInTheFeed() {
        // The moment is put into the vault directly, without going through the send UI.
        pairedCouple()
        // A landscape photo in Alex's vault, as sending one keeps it.
        Vault.put(app, Moment("m1", true, "photo", System.currentTimeMillis()), packImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        fun photos() = rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes()
        // Width over height of the only Photo node; null when there is none or more than one.
        fun feedRatio() = photos().singleOrNull()?.size?.let { it.width.toFloat() / it.height }
        launchApp().use {
            // 40×30 gives 1.33, landscape; a missing node counts as 0, so the wait keeps going.
            rule.waitFor { (feedRatio() ?: 0f) > 1f }
            rule.onNodeWithContentDescription("Photo").performClick()
            rule.onNodeWithText("Rotate").performClick()
            // After rotating, the node is 30×40, 0.75; here a missing node counts as 2, so an
            // empty feed can't pass.
            rule.waitFor { (feedRatio() ?: 2f) < 1f }
            rule.onNodeWithContentDescription("Photo").performClick()
            rule.onNodeWithText("Delete").performClick()
            rule.waitFor { photos().isEmpty() }
            // The "You ·" caption of Alex's own moment must be gone along with the photo.
            rule.onNodeWithText("You \u00b7", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun ringShowsOnAlexsHomeAndRingsSamsPhone() {
        val c = pairedCouple()
        launchApp().use {
            rule.waitFor("Ring Sam", substring = true)
            rule.onNodeWithText("Ring Sam", substring = true).performClick()
            rule.waitFor("Ringing Sam", substring = true)
        }
        switchTo(c.b)
        launchApp().use {
            val nm = app.getSystemService(NotificationManager::class.java)
            // Waits for any notification; single() then fails unless exactly one is on the "rings"
            // channel.
            rule.waitFor { shadowOf(nm).allNotifications.isNotEmpty() }
            val n = shadowOf(nm).allNotifications.single { it.channelId == "rings" }
            assertEquals("Alex is ringing you", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(Notification.CATEGORY_CALL, n.category)
            // The full-screen intent must open MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component?.className)
            // The rings channel has to be allowed to bypass Do Not Disturb.
            assertTrue(nm.getNotificationChannel("rings").canBypassDnd())
        }
    }

    /** A 40×30 JPEG in the cache, as a gallery hands one over. */
    private fun landscapePhoto() = File(app.cacheDir, "pick.jpg").apply {
        // JPEG at quality 90; 40 wider than 30 makes the photo landscape.
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun pickedPhotoReachesSamsFeed() {
        val c = pairedCouple()
        val photo = landscapePhoto()
        launchApp().use { s ->
            rule.waitFor("Ring Sam", substring = true)
            // Gallery starts an activity for a result, which Robolectric records but never runs.
            rule.onNodeWithContentDescription("New moment").performClick()
            rule.onNodeWithText("Gallery").performClick()
            s.onActivity {
                val a = shadowOf(it)
                // Answers that recorded request with RESULT_OK and the cache file's Uri, as a
                // gallery app would.
                a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            // Alex's feed labels his own moment "You ·".
            rule.waitFor("You \u00b7", substring = true)
        }
        switchTo(c.b)
        // Sam's feed labels the same moment "Alex ·".
        launchApp().use { rule.waitFor("Alex \u00b7", substring = true) }
    }

    @Test
    fun momentSamCantOpenStaysOnTheServer() {
        val c = pairedCouple()
        val photo = landscapePhoto()
        // Sent through the app's function rather than the UI, as Alex.
        runBlocking { sendPhotoMoment(app, c.code, c.a.uid, c.b.uid, "Sam", Uri.fromFile(photo)) }
        switchTo(c.b)
        // Sam's phone lost its key pair (a reinstall), so the couple key it derives is another one.
        prefs(app).edit().remove("e2ePub").remove("e2ePriv").commit()
        // syncMoments reports how many moments it took in; none here, since Sam can't open this
        // one.
        assertEquals(0, runBlocking { syncMoments(app, c.code) })
        val doc = runBlocking { momentsRef(c.code).get().await() }.documents.single()
        // "got" lists only Alex, so the single moment document stays on the server.
        assertEquals(listOf(c.a.uid), doc.get("got"))
    }

    @Test
    fun unpairInSettingsReturnsBothToPairing() {
        val c = pairedCouple()
        launchApp().use {
            rule.waitFor("Ring Sam", substring = true)
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Unpair from Sam").performScrollTo().performClick()
            // Confirms in the dialog that "Unpair from Sam" opened.
            rule.onNodeWithText("Unpair").performClick()
            rule.waitFor("Pair with your partner", substring = true)
        }
        switchTo(c.b)
        // Sam's phone must also fall back to the pairing screen.
        launchApp().use { rule.waitFor("Pair with your partner", substring = true) }
    }
}
