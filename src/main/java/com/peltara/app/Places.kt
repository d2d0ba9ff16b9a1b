package com.peltara.app

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.Composable
import com.google.firebase.auth.FirebaseUser

/** Caches the couple's places for [cachedPlaces] and registers a geofence for each with alerts on. */
suspend fun refreshGeofences(ctx: Context): Unit = TODO()

/** The places [refreshGeofences] cached on this phone. */
fun cachedPlaces(ctx: Context): List<Place> = TODO()

/** Sets ([place]) or clears (null) my current place in my status; [trigger] is the place whose fence fired. */
suspend fun setCurrentPlace(ctx: Context, place: Place?, trigger: Place): Unit = TODO()

/** Sets my place at once when [location] lies inside one of the cached places. */
suspend fun checkPlaces(ctx: Context, location: Location): Unit = TODO()

/** This phone's newest known location, or null when none can be had. */
@SuppressLint("MissingPermission")
suspend fun currentLocation(ctx: Context): Location? {
    if (!hasLocation(ctx)) return null
    val lm = ctx.getSystemService(LocationManager::class.java)
    return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
}

/** The places screen: the map around me, the couple's places, and a form to save a new one. */
@Composable
fun PlacesScreen(code: String, user: FirebaseUser, onClose: () -> Unit): Unit = TODO()

/** While composed, rebuilds the geofences whenever the couple's places change. */
@Composable
fun PlacesWatcher(code: String): Unit = TODO()
