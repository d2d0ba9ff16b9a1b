/*
 * Builds the setup checklist that walks the user through the location, notification, Do Not
 * Disturb, battery and optional usage and call permissions the app relies on. Each item reads its
 * state live from system services, and its button opens a permission dialog or a system settings
 * screen. A tick counter, bumped on every resume and after every dialog result, re-keys the
 * checklist so states are read again when the user comes back. SetupScreen wraps the checklist and
 * allows Continue only when requiredMissing finds nothing left, so that function and the
 * checklist's required items must list the same conditions.
 */
package com.peltara.app

import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Reports whether location is switched on for the whole device, which is separate from whether
 * this app holds a location permission.
 */
internal fun locationOn(ctx: android.content.Context): Boolean {
    val lm = ctx.getSystemService(android.location.LocationManager::class.java)
    return androidx.core.location.LocationManagerCompat.isLocationEnabled(lm)
}

/**
 * True as soon as any condition shown as required in SetupChecklist is unmet; optional items such
 * as full-screen rings or usage access never count. On SDK 32 the notification term is false, so
 * only location, background location, Do Not Disturb access and battery optimization decide.
 */
internal fun requiredMissing(ctx: android.content.Context): Boolean {
    val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
    val pm = ctx.getSystemService(android.os.PowerManager::class.java)
    return !hasLocation(ctx) || !hasBackgroundLocation(ctx) || !locationOn(ctx) ||
        (Build.VERSION.SDK_INT >= 33 &&
            !hasPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)) ||
        !nm.isNotificationPolicyAccessGranted ||
        !pm.isIgnoringBatteryOptimizations(ctx.packageName)
}

/** Guide page for vendors known to stop background apps, null for other manufacturers. */
private fun killerGuideUrl(): String? =
    when (val maker = Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" -> "https://dontkillmyapp.com/xiaomi"
        "samsung", "huawei", "honor", "oppo", "oneplus", "realme", "vivo",
        "meizu", "asus", "nokia", "sony" -> "https://dontkillmyapp.com/$maker"
        else -> null
    }

/**
 * One checklist row: done shows a check mark and hides the button, required picks the section, and
 * action runs when the button is tapped.
 */
private data class SetupItem(
    val title: String,
    val why: String,
    val done: Boolean,
    val required: Boolean,
    val action: () -> Unit,
)

/**
 * Checklist of the permissions and settings LookOut depends on, rechecked on every resume.
 *
 * @param showAll true: every item plus the vendor battery-saver guide; false: only the
 *  items that are not done yet.
 */
@Composable
fun SetupChecklist(partnerName: String, showAll: Boolean, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    /**
     * Counter whose only job is to change; the key block below rebuilds whenever it moves.
     */
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    /**
     * Rereads this checklist and tells the caller, so a parent can recheck its own state too.
     */
    fun changed() { tick.intValue++; onChanged() }
    /**
     * Settings screens report no result, so returning to the app is the cue to read every state
     * again.
     */
    LifecycleResumeEffect(Unit) {
        tick.intValue++
        onPauseOrDispose {}
    }
    /**
     * The result map is ignored; the granted state is read back through the tick instead.
     */
    val foreground = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { changed() }
    val askOne = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { changed() }
    // Calls are followed as soon as the permission is granted, not only from the next start.
    val askPhone = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { watchCalls(ctx.applicationContext as android.app.Application); changed() }
    /**
     * runCatching keeps a missing settings activity from crashing the screen; the tap then just
     * does nothing.
     */
    fun launch(intent: Intent) = runCatching { ctx.startActivity(intent) }
    /**
     * The package URI points the per-app settings screens at this app.
     */
    val pkgUri = android.net.Uri.parse("package:${ctx.packageName}")
    // Keyed on the tick so every state is read again after a change or resume.
    key(tick.intValue) {
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
        val pm = ctx.getSystemService(android.os.PowerManager::class.java)

        // Items are shown in this order within their section.
        val items = buildList {
            add(SetupItem("Share location", "So $partnerName can see where you are.",
                hasLocation(ctx), true) {
                foreground.launch(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                ))
            })
            add(SetupItem("Turn on phone location", "Location (GPS) is off in your phone's quick " +
                "settings.", locationOn(ctx), true) {
                launch(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            })
            // Background location can only be asked for once foreground location is held, so the
            // first tap asks for foreground and a later tap asks for background; done needs both.
            add(SetupItem("Location all the time",
                "Choose \"Allow all the time\" so it updates when the app is closed.",
                hasLocation(ctx) && hasBackgroundLocation(ctx), true) {
                if (!hasLocation(ctx)) {
                    foreground.launch(arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    ))
                } else {
                    askOne.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            })
            if (Build.VERSION.SDK_INT >= 33) {
                add(SetupItem("Notifications", "Needed for rings and requests from $partnerName.",
                    hasPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS), true) {
                    askOne.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                })
            }
            add(SetupItem("Rings through Do Not Disturb", "Find LookOut and allow it.",
                nm.isNotificationPolicyAccessGranted, true) {
                launch(Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            })
            // The full-screen intent check and its settings screen exist from SDK 34 on, so the
            // row is skipped on older phones.
            if (Build.VERSION.SDK_INT >= 34) {
                add(SetupItem("Full-screen rings", "Shows rings over the lock screen like a call.",
                    nm.canUseFullScreenIntent(), false) {
                    launch(Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkgUri))
                })
            }
            // Its done is fixed at false, so the row stays in the optional section in both modes
            // until usage access is granted.
            if (Build.VERSION.SDK_INT >= 33 && !hasUsageAccess(ctx)) {
                add(SetupItem("Unlock restricted settings",
                    "If app usage or call log is greyed out: tap ⋮ (top right) → " +
                        "Allow restricted settings.", false, false) {
                    launch(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri))
                })
            }
            // Only Android 12's call-state callback needs the permission; older phones follow calls without it.
            if (Build.VERSION.SDK_INT >= 31) {
                add(SetupItem("Show when you're on a call", "$partnerName sees \"On a call now\" while you talk.",
                    hasPermission(ctx, android.Manifest.permission.READ_PHONE_STATE), false) {
                    askPhone.launch(android.Manifest.permission.READ_PHONE_STATE)
                })
            }
            add(SetupItem("Share app usage", "Find LookOut and turn it on. Shows your screen time to " +
                "$partnerName.",
                hasUsageAccess(ctx), false) {
                launch(Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS))
            })
            // Opens the system prompt that exempts this package from battery optimization, which
            // requiredMissing also checks.
            add(SetupItem("Don't sleep LookOut", "Lets status and rings arrive when the app is closed.",
                pm.isIgnoringBatteryOptimizations(ctx.packageName), true) {
                launch(
                    Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        pkgUri,
                    )
                )
            })
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Required items are listed first, then optional ones.
            for (required in listOf(true, false)) {
                // With showAll false, a done item is dropped: a granted notification permission
                // leaves no Notifications row.
                val group = items.filter { it.required == required && (showAll || !it.done) }
                // An empty group gets no section heading.
                if (group.isEmpty()) continue
                SectionLabel(if (required) "Needed for LookOut to work" else "Optional")
                group.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth().raised().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text((if (item.done) "✓  " else "") + item.title,
                                color = if (item.done) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleSmall)
                            if (!item.done) {
                                Text(item.why, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        if (!item.done) {
                            OutlinedButton(onClick = item.action) { Text("Turn on") }
                        }
                    }
                }
            }
            // Some vendors' battery savers also stop background apps; link to a guide for them.
            val killerGuide = killerGuideUrl()
            // The vendor guide appears only in the full view, and only on manufacturers that
            // killerGuideUrl recognises.
            if (showAll && killerGuide != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${Build.MANUFACTURER} battery saver",
                            style = MaterialTheme.typography.bodyLarge)
                        Text("This brand also stops background apps. Follow the guide (Autostart etc.).",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    OutlinedButton(onClick = {
                        launch(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(killerGuide)))
                    }) { Text("Guide") }
                }
            }
        }
    }
}

/**
 * Shows the onboarding intro above the full checklist and a Continue button that stays disabled
 * until requiredMissing reports nothing left. Its own tick is bumped on resume and by the
 * checklist's change callback, so ready is computed again after each dialog or return from
 * settings.
 */
@Composable
fun SetupScreen(partnerName: String, onChanged: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        tick.intValue++
        onPauseOrDispose {}
    }
    // Keyed on the tick so requiredMissing runs again on each change; without it, ready would keep
    // its first value.
    val ready = key(tick.intValue) { !requiredMissing(ctx) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Almost there", style = MaterialTheme.typography.displaySmall)
        Text(
            "LookOut keeps you and $partnerName close by sharing location and ringing through " +
                "silence. Turn these on so it works even when the app is closed.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A checklist change also bumps this screen's tick, so Continue can enable right after a
        // dialog closes, with no resume needed.
        SetupChecklist(partnerName, showAll = true) { tick.intValue++; onChanged() }
        GlowButton(onClick = onDone, modifier = Modifier.fillMaxWidth(), enabled = ready) {
            Text(if (ready) "Continue" else "Turn on the needed ones first")
        }
    }
}
