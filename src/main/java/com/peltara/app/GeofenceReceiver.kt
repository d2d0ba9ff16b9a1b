/*
 * Turns geofence broadcasts into current-place updates. The event is parsed and matched against
 * the cached places by geofence request id. The update then runs on an IO coroutine, while goAsync
 * holds the broadcast open until finish is called.
 */
package com.peltara.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Learned-places geofence events: a dwell transition marks the matching cached place as
 * current, any other transition clears it.
 */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Intents with no geofencing event, or with an error, end here with no update.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        val enter = event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL
        val triggered = event.triggeringGeofences?.map { it.requestId } ?: emptyList()
        // Only the first cached place whose id matches a triggering request id is used.
        val place = cachedPlaces(ctx).firstOrNull { triggered.contains(it.id) } ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withTimeoutOrNull(9_000) {
                    runCatching {
                        setCurrentPlace(ctx, if (enter) place else null, place)
                    }
                }
            } finally {
                // This runs after success, a caught failure or the 9 s timeout, so the broadcast
                // is always released.
                pending.finish()
            }
        }
    }
}
