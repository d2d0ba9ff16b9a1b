package com.peltara.app

import android.Manifest
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// A partner status older than this is worth a ping, and pings are sent no more often.
private const val STALE_MS = 5 * 60 * 1000L

/** Minutes this phone's apps were in the foreground since midnight. */
private fun screenMinutesToday(ctx: Context): Long {
    val start = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    val usage = ctx.getSystemService(UsageStatsManager::class.java)
    return usage.queryAndAggregateUsageStats(start, System.currentTimeMillis()).values
        .sumOf { it.totalTimeInForeground } / 60_000
}

/** Uploads my status (mood, location, on a call, today's screen time) for the partner's card. */
suspend fun uploadStatus(ctx: Context) {
    val uid = getAuth().uid ?: return
    val code = userRef(uid).get().await().getString("coupleId") ?: return
    val p = prefs(ctx)
    val status = mutableMapOf<String, Any>(
        "mood" to Mood.entries[p.getInt("mood", 0)].name,
        "onCall" to p.getBoolean("onCall", false),
        "updatedAt" to FieldValue.serverTimestamp(),
    )
    if (hasLocation(ctx)) currentLocation(ctx)?.let {
        status += mapOf("lat" to it.latitude, "lng" to it.longitude, "locAt" to it.time)
    }
    if (hasUsageAccess(ctx)) status["screenMin"] = screenMinutesToday(ctx)
    statusRef(code, uid).set(status, SetOptions.merge()).await()
}

/** Pings the partner when their status is old, so their phone uploads a fresh one; at most once per [STALE_MS]. */
suspend fun pingPartnerIfStale(ctx: Context, code: String, uid: String, partnerUid: String) {
    val now = System.currentTimeMillis()
    val at = statusRef(code, partnerUid).get().await().getTimestamp("updatedAt")?.toDate()?.time ?: 0
    val p = prefs(ctx)
    if (now - at < STALE_MS || now - p.getLong("pingedAt", 0) < STALE_MS) return
    p.edit().putLong("pingedAt", now).apply()
    sendRequest(code, uid, partnerUid, "ping")
}

// The app whose calls are followed, so a second call of watchCalls registers nothing more.
private var watching: Application? = null

/**
 * Keeps my status's onCall in step with the phone's call state (from Android 12 on, with the phone-state permission).
 * Called at start and again when the permission is granted; it registers once per app.
 */
fun watchCalls(app: Application) {
    // Only the Android 12 call-state callback needs the permission; the older listener works without it.
    if (watching === app || Build.VERSION.SDK_INT >= 31 && !hasPermission(app, Manifest.permission.READ_PHONE_STATE)) return
    watching = app
    val tm = app.getSystemService(TelephonyManager::class.java)
    val onState = { state: Int ->
        val onCall = state != TelephonyManager.CALL_STATE_IDLE
        if (prefs(app).getBoolean("onCall", false) != onCall) {
            prefs(app).edit().putBoolean("onCall", onCall).apply()
            CoroutineScope(Dispatchers.IO).launch { runCatching { uploadStatus(app) } }
        }
    }
    if (Build.VERSION.SDK_INT >= 31) {
        tm.registerTelephonyCallback(app.mainExecutor, object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) = onState(state)
        })
    } else {
        @Suppress("DEPRECATION")
        tm.listen(object : PhoneStateListener() {
            @Deprecated("Deprecated in Java")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) = onState(state)
        }, PhoneStateListener.LISTEN_CALL_STATE)
    }
}
