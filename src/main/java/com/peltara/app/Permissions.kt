/*
 * Reports whether runtime permissions and the usage-stats app-op are granted right now, each check
 * reading the system's current state without keeping any result.
 */
package com.peltara.app

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import androidx.core.content.ContextCompat

fun hasPermission(ctx: Context, permission: String) =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Either precision counts, so an approximate-only grant still returns true.
 */
fun hasLocation(ctx: Context) =
    hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
        hasPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

fun hasBackgroundLocation(ctx: Context) = hasPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

/** Usage access is an app-op the user grants in settings, not a runtime permission. */
fun hasUsageAccess(ctx: Context): Boolean {
    val ops = ctx.getSystemService(AppOpsManager::class.java)
    // Any mode but allowed, including the default mode, reads as not granted.
    return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
        AppOpsManager.MODE_ALLOWED
}
