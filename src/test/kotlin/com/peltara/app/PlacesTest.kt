/*
 * Checks how saved places end up in a partner's status field "at", which the partner's card shows.
 * One test saves a place through Home's map card while the phone's last known location is inside
 * it. The other feeds GeofenceReceiver the broadcast Play services would send for dwell and exit
 * transitions. at() reads the field straight from Firestore, and fence() idles the main looper so
 * the receiver has run before it returns.
 */
package com.peltara.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The place label in [uid]'s status, as the partner's card shows it. */
    private fun at(c: Couple, uid: String) = runBlocking { statusRef(c.code, uid).get().await().getString("at") }

    /** The broadcast Play services sends when the fence [id] sees [transition]. */
    private fun fence(transition: Int, id: String) {
        // Loitering delay 0 and no expiry; the id is what ties the fence to a saved place.
        val geofence = Geofence.Builder().setRequestId(id).setCircularRegion(0.0, 0.0, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).setLoiteringDelay(0).build()
        // GeofencingEvent.fromIntent reads these two extras: the transition type and the list of
        // serialized fences.
        app.sendBroadcast(
            Intent(app, GeofenceReceiver::class.java)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra(
                    "com.google.android.location.intent.extra.geofence_list",
                    arrayListOf(SafeParcelableSerializer.serializeToBytes(geofence as SafeParcelable)),
                ),
        )
        // The broadcast is only queued; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun savingAPlaceWhileInsideShowsItOnThePartnersCard() {
        val c = pairedCouple()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A last known fix is what uploadStatus reports, and the same fix later counts as Sam
        // being inside the place he saves.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.4; accuracy = 20f; time = 1 },
        )
        // Alex's location, so Sam's Home shows Alex's map card.
        runBlocking { uploadStatus(app) }
        // Sam's Home then shows Alex's last-seen card, which opens the place editor.
        switchTo(c.b)
        launchApp().use {
            rule.waitFor("Last seen here")
            rule.onNodeWithText("Last seen here").performClick()
            rule.onNodeWithText("Name").performTextInput("Gym")
            // The busy switch is the only toggleable node in the editor.
            rule.onNode(isToggleable()).performScrollTo().performClick() // Busy while I'm here
            rule.onNodeWithText("Save place").performScrollTo().performClick()
            // Saving while inside sets Sam's own "at" label.
            rule.waitFor { at(c, c.b.uid) != null }
        }
        switchTo(c.a)
        // Alex sees Sam's place with its emoji, name and busy mark.
        launchApp().use { rule.waitFor("At 📍 Gym · busy") }
    }

    @Test
    fun dwellSetsThePlaceAndExitClearsIt() {
        val c = pairedCouple()
        // Saved as Alex; the place also goes into the local cache read next.
        runBlocking { savePlace(c.code, c.a.uid, "Home", "🏠", 1.0, 2.0, 100, false, app) }
        // The fence id the receiver gets is the saved place's id.
        val home = cachedPlaces(app).single().id
        fence(Geofence.GEOFENCE_TRANSITION_DWELL, home)
        // Dwell writes the label as emoji, then name.
        rule.waitFor { at(c, c.a.uid) == "🏠 Home" }
        // A fence this phone doesn't know is ignored before anything runs.
        fence(Geofence.GEOFENCE_TRANSITION_EXIT, "unknown")
        assertEquals("🏠 Home", at(c, c.a.uid))
        fence(Geofence.GEOFENCE_TRANSITION_EXIT, home)
        // Exit from the known place removes the field, so at() returns null.
        rule.waitFor { at(c, c.a.uid) == null }
    }
}
