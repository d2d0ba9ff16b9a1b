/*
 * Robolectric tests of the home-screen widget and of the update flow. The update tests run
 * WorkerStub on port 18787 over a temporary folder, where release writes latest.json and the APK
 * it names. The stub reads latest.json on each request, so calling release inside a running worker
 * block changes what later checks see.
 */
package com.peltara.app

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peltara.worker.WorkerStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetUpdaterTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The bytes served as every release's APK; the install test compares the downloaded file with
     * them.
     */
    private val apk = byteArrayOf(80, 75, 3, 4, 1, 2, 3)

    private fun release(code: Int) {
        // The "apk" path matches the file name written next, so the stub serves that file and 404s
        // any other.
        File(tmp.root, "latest.json").writeText("""{"versionCode":$code,"versionName":"1.9","notes":"Doodles on the widget","apk":"/LookOut-$code.apk"}""")
        File(tmp.root, "LookOut-$code.apk").writeBytes(apk)
    }

    private fun worker(code: Int, block: () -> Unit) {
        release(code)
        // The stub is closed when block returns or throws.
        WorkerStub(tmp.root).start(18787).use { block() }
    }

    @Test
    fun widgetShowsThePartnersLatestMoment() {
        val c = pairedCouple()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.bindAppWidgetId(1, ComponentName(app, MomentWidget::class.java))
        fun caption() = widgets.getViewFor(1)?.findViewById<TextView>(R.id.widget_caption)?.text?.toString()
        // Before anything has been sent, the widget bound to id 1 shows the empty caption.
        launchApp().use { rule.waitFor { caption() == "Nothing from Sam yet" } }
        switchTo(c.b)
        runBlocking { sendDoodleMoment(app, c.code, c.b.uid, c.a.uid, "Alex", listOf(DoodleStroke(Inks[0], 0.05f, listOf(Offset(0.5f, 0.5f))))) }
        switchTo(c.a)
        launchApp().use { rule.waitFor { caption()?.startsWith("Sam \u00b7 ") == true } }
        val image = (widgets.getViewFor(1).findViewById<ImageView>(R.id.widget_image).drawable as BitmapDrawable).bitmap
        assertEquals(360 to 480, image.width to image.height) // the doodle, not the square placeholder
    }

    @Test
    fun newReleaseIsOfferedThenDownloadedAndInstalled() = worker(15) {
        pairedCouple()
        launchApp().use {
            rule.waitFor("LookOut 1.9 is ready")
            rule.onNodeWithText("Doodles on the widget").assertExists()
            rule.onNodeWithText("Later").performClick()
            rule.onNodeWithText("Later").assertDoesNotExist()
            rule.onNodeWithText("LookOut 1.9 is ready").assertExists() // now Home's banner
            val started = shadowOf(app)
            // Cleared so that peekNextStartedActivity sees only what the Update now tap starts.
            started.clearNextStartedActivities()
            fun update(): Intent {
                rule.waitFor("Update now") // the last download may still be finishing
                rule.onNodeWithText("Update now").performClick()
                rule.waitFor { started.peekNextStartedActivity() != null }
                return started.nextStartedActivity
            }
            // With package installs not yet allowed, the tap opens the unknown-sources settings;
            // once allowed, the same tap gives the install intent.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, update().action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val install = update()
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
            assertArrayEquals(apk, File(app.cacheDir, "updates/LookOut-15.apk").readBytes())
        }
    }

    @Test
    fun onlyANewerReleaseNotifiesOncePerRelease() = worker(14) {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Counts the notifications one check posts, then cancels them so the next count starts
        // from zero.
        fun check(): Int { runBlocking { notifyIfUpdate(app) }; return shadowOf(nm).allNotifications.size.also { nm.cancelAll() } }
        assertEquals(0, check())
        release(15)
        // Clearing every pref drops the last check time, so release 15 is checked at once.
        prefs(app).edit().clear().apply()
        assertEquals(1, check())
        assertEquals(0, check()) // within the hour
        // Removing only the check time lets the check run again while the other prefs remain.
        prefs(app).edit().remove("updateCheckedAt").apply()
        assertEquals(0, check()) // an hour on, the same release
    }
}
