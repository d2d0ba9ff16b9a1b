package com.peltara.app

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

// How long I must stay inside a place before its fence reports a dwell.
private const val LOITER_MS = 3 * 60 * 1000

/** A place from its fields as SavePlace.kt writes them; [get] reads one by name. */
private fun place(id: String, get: (String) -> Any?) = Place(
    id, get("owner") as String, get("name") as String, get("emoji") as String,
    (get("lat") as Number).toDouble(), (get("lng") as Number).toDouble(), (get("radius") as Number).toInt(),
    get("alerts") == true, get("busy") == true,
)

/** My couple's code, or null when signed out or unpaired. */
private suspend fun myCode(uid: String) = userRef(uid).get().await().getString("coupleId")

/** Caches the couple's places for [cachedPlaces] and registers a geofence for each with alerts on. */
@SuppressLint("MissingPermission")
suspend fun refreshGeofences(ctx: Context) {
    val code = myCode(getAuth().uid ?: return) ?: return
    val docs = placesRef(code).get().await().documents
    prefs(ctx).edit().putString("places", JSONArray(docs.map { JSONObject(it.data!!).put("id", it.id) }).toString()).apply()
    val fences = cachedPlaces(ctx).filter { it.alerts }.map {
        Geofence.Builder().setRequestId(it.id).setCircularRegion(it.lat, it.lng, it.radius.toFloat())
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(LOITER_MS)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL or Geofence.GEOFENCE_TRANSITION_EXIT).build()
    }
    if (fences.isEmpty()) return
    // Play services fills in the event's extras, so the PendingIntent must be mutable.
    val receiver = PendingIntent.getBroadcast(
        ctx, 0, Intent(ctx, GeofenceReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
    // Without Play services or the location permission this fails; the cache still serves checkPlaces.
    runCatching {
        LocationServices.getGeofencingClient(ctx).addGeofences(
            GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL).addGeofences(fences).build(),
            receiver,
        )
    }
}

/** The places [refreshGeofences] cached on this phone. */
fun cachedPlaces(ctx: Context): List<Place> {
    val all = JSONArray(prefs(ctx).getString("places", null) ?: "[]")
    return List(all.length()) { i -> all.getJSONObject(i).let { place(it.getString("id"), it::opt) } }
}

/**
 * Sets ([place]) or clears (null) my current place in my status, then uploads the rest of my
 * status so my location goes with it; [trigger] is the place whose fence fired.
 */
suspend fun setCurrentPlace(ctx: Context, place: Place?, trigger: Place) {
    val uid = getAuth().uid ?: return
    val code = myCode(uid) ?: return
    val at = statusRef(code, uid).get().await().getString("at")
    // Staying keeps "since"; leaving another place must not clear the one I'm at.
    val unchanged = if (place == null) at != trigger.label else at == place.label
    if (unchanged) return
    val gone = FieldValue.delete()
    statusRef(code, uid).set(
        if (place == null) mapOf("at" to gone, "since" to gone, "busy" to gone)
        else mapOf("at" to place.label, "since" to System.currentTimeMillis(), "busy" to place.busy),
        SetOptions.merge(),
    ).await()
    uploadStatus(ctx)
}

/** Sets my place at once when [location] lies inside one of the cached places. */
suspend fun checkPlaces(ctx: Context, location: Location) {
    val metres = FloatArray(1)
    val inside = cachedPlaces(ctx).firstOrNull {
        Location.distanceBetween(location.latitude, location.longitude, it.lat, it.lng, metres)
        metres[0] <= it.radius
    } ?: return
    setCurrentPlace(ctx, inside, inside)
}

/** This phone's newest known location, or null when none can be had. */
@SuppressLint("MissingPermission")
suspend fun currentLocation(ctx: Context): Location? {
    if (!hasLocation(ctx)) return null
    val lm = ctx.getSystemService(LocationManager::class.java)
    return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
}

/** The places screen: the map around me, the couple's places, and a form to save a new one. */
@Composable
fun PlacesScreen(code: String, user: FirebaseUser, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val runner = rememberRunner()
    // The whole world until my location is known; the map's centre is the spot a save uses.
    val map = remember { MapState(0.0, 0.0, 3) }
    val here by produceState<Location?>(null) { value = currentLocation(ctx)?.also { map.moveTo(it.latitude, it.longitude, 16) } }
    var places by remember { mutableStateOf(emptyList<Place>()) }
    DisposableEffect(code) {
        ListenerDisposable(
            placesRef(code).addSnapshotListener { snap, _ -> if (snap != null) places = snap.documents.map { place(it.id, it::get) } },
        )
    }
    var name by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("📍") }
    var radius by remember { mutableFloatStateOf(150f) }
    var busy by remember { mutableStateOf(false) }
    val tint = MaterialTheme.colorScheme.primary
    Sheet("Places", onClose) {
        TileMap(
            map, Modifier.fillMaxWidth().height(240.dp).raised(),
            places.map { MapCircle(it.lat, it.lng, it.radius.toFloat(), tint) }, places.map { MapPin(it.lat, it.lng, tint) },
            here?.accuracy,
        )
        SectionLabel("Save the spot under the map's centre")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(emoji, { emoji = it }, Modifier.width(72.dp), singleLine = true)
            OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("Name") }, singleLine = true)
        }
        Text("Radius ${radius.roundToInt()} m")
        Slider(radius, { radius = it }, valueRange = 50f..500f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Busy while I'm here", Modifier.weight(1f))
            Switch(busy, { busy = it })
        }
        GlowButton(
            {
                runner.go {
                    savePlace(code, user.uid, name.trim(), emoji.trim(), map.lat, map.lng, radius.roundToInt(), busy, ctx)
                    onClose()
                }
            },
            Modifier.fillMaxWidth(), !runner.busy && name.isNotBlank(),
        ) { Text("Save place") }
        runner.ErrorText()
    }
}

/** While composed, rebuilds the geofences whenever the couple's places change. */
@Composable
fun PlacesWatcher(code: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    DisposableEffect(code) {
        ListenerDisposable(
            placesRef(code).addSnapshotListener { snap, _ -> if (snap != null) scope.launch { runCatching { onPlacesChanged(ctx) } } },
        )
    }
}
