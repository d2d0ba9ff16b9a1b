/*
 * Tests the request flow between the two partners. Alex taps a request on Home and the phone
 * passes to Sam, who gets a notification. Sam opens the request in RequestActivity and answers it,
 * and the phone passes back to Alex, whose Home or inbox shows the answer. The camera and call-log
 * sides are played by the test: it writes the photo file and returns the activity result, or
 * registers a provider holding one call. home keeps Alex's scenario open throughout, so the photo
 * test can draw its window after the switch back.
 */
package com.peltara.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.CallLog
import android.provider.CallLog.Calls
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RequestsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set by ask(); only read after ask() has run.
     */
    private lateinit var home: ActivityScenario<MainActivity>

    /** Alex taps [label], then hands the phone to Sam, whose phone shows the request. */
    private fun ask(label: String): Couple {
        val c = pairedCouple()
        home = launchApp()
        rule.waitFor(label, substring = true) // Home shows once the documents it reads arrive.
        // Alex's tap happens before the switch, so the request is sent from Alex's account.
        rule.onNodeWithText(label).performClick()
        switchTo(c.b)
        // The request notification shows once Sam is signed in and the app has received the
        // request.
        rule.waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        return c
    }

    /** Sam opens the request from the notification his phone shows. */
    private fun openNotification() = ActivityScenario.launch<RequestActivity>(
        shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent,
    )

    /** Waits for Sam's answer, then hands the phone back to Alex. */
    private fun backToAsker(c: Couple) {
        // Waits for any request document of type "answer", which Sam's reply writes.
        rule.waitFor { runBlocking { requestsRef(c.code).whereEqualTo("type", "answer").get().await() }.documents.size > 0 }
        switchTo(c.a)
    }

    @Test
    fun photoAnsweredShowsThePicture() {
        val c = ask("Photo")
        val req = openNotification()
        // Granted beforehand, so Allow once goes straight to the camera without a permission
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Allow once").performClick()
        // Two opaque ARGB colours, one for each half of the photo.
        val (red, blue) = 0xFFCC3344.toInt() to 0xFF3366CC.toInt()
        req.onActivity {
            // The camera app's part: a photo, half red, half blue, in the file the activity gave it.
            val photo = Bitmap.createBitmap(IntArray(64 * 32) { i -> if (i % 64 < 32) red else blue }, 64, 32, Bitmap.Config.ARGB_8888)
            // The activity reads this path once the camera result comes back.
            File(it.cacheDir, "shots/request.jpg").outputStream().use { o -> photo.compress(Bitmap.CompressFormat.PNG, 100, o) }
            // RESULT_OK with no data, as a camera app returns after writing to the output file it
            // was given.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
        backToAsker(c)
        rule.waitFor { rule.onAllNodesWithContentDescription("Photo from Sam").fetchSemanticsNodes().isNotEmpty() }
        // Window coordinates, matching the bitmap the decor view is drawn into.
        val at = rule.onNodeWithContentDescription("Photo from Sam").fetchSemanticsNode().boundsInWindow
        // Robolectric runs no draw pass of its own, so the screen is drawn here.
        val screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)
        home.onActivity { it.window.decorView.draw(Canvas(screen)) }
        // Samples a quarter of the width in from each edge, on the vertical centre; bounds from x
        // 20 to 220 give x 70 for red and 170 for blue.
        for ((x, want) in listOf(at.left + at.width / 4 to red, at.right - at.width / 4 to blue)) {
            val got = screen.getPixel(x.toInt(), at.center.y.toInt())
            // The photo travels as lossy WebP: each channel may move a few steps.
            assertTrue("%x".format(got), listOf(0, 8, 16).all { abs((got shr it and 255) - (want shr it and 255)) < 12 })
        }
    }

    @Test
    fun callsAnsweredShowTheCallLog() {
        val c = ask("Calls")
        openNotification()
        // The columns the call-log answer reads.
        val log = MatrixCursor(arrayOf(Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION))
        // One incoming call with a duration of 42.
        log.addRow(arrayOf<Any?>("Mia", "+15550100", Calls.INCOMING_TYPE, 1_700_000_000_000L, 42L))
        // Robolectric has no call log: this one holds Sam's calls.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Returns the same cursor for any query, whatever its arguments.
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = log
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // The permission is granted before Allow once, so the log is read at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        rule.onNodeWithText("Allow once").performClick()
        backToAsker(c)
        // The answer shows each call as name, then number.
        rule.waitFor("Mia · +15550100", substring = true)
    }

    @Test
    fun declinedFromTheInboxShowsAsDeclined() {
        val c = ask("Photo")
        // Still on Sam's phone; his inbox lists the request as well as the notification.
        rule.onNodeWithContentDescription("Inbox").performClick()
        rule.onNodeWithText("Alex asks for a photo from your camera").performClick()
        // The tap only records the started activity, so the test launches that intent itself.
        ActivityScenario.launch<RequestActivity>(shadowOf(app).nextStartedActivity)
        rule.onNodeWithText("Decline").performClick()
        backToAsker(c)
        rule.waitFor("Sam said not now", substring = true)
        // Alex's inbox counts the answer he hasn't seen; opening it there takes its notification away.
        rule.onNodeWithText("1").assertExists()
        val nm = app.getSystemService(NotificationManager::class.java)
        // Before the inbox is opened, the answer's notification is still on the "requests"
        // channel.
        assertTrue(shadowOf(nm).allNotifications.any { it.channelId == "requests" })
        rule.onNodeWithContentDescription("Inbox").performClick()
        rule.onNodeWithText("Sam answered your request").performClick()
        // Lets the cancellation run before the check.
        rule.waitForIdle()
        assertTrue(shadowOf(nm).allNotifications.none { it.channelId == "requests" })
    }

    @Test
    fun refusedCameraSaysWhy() {
        // No camera permission is granted in this test, so Allow once asks for it.
        ask("Photo")
        val req = openNotification()
        rule.onNodeWithText("Allow once").performClick()
        req.onActivity {
            val p = shadowOf(it).lastRequestedPermission
            // Delivers a denial for the recorded request, since Robolectric never answers one
            // itself.
            it.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.onNodeWithText("Camera permission is needed to take the photo.").assertExists()
    }
}
