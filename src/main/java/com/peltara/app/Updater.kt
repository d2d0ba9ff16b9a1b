package com.peltara.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Self-hosted "download the new APK" updater. The worker serves latest.json
// pointing at the newest APK; we fetch it, pull the APK, and hand it to the
// system installer. Needs "install unknown apps" allowed for LookOut.

private const val CHECK_EVERY_MS = 60 * 60 * 1000L // background check cadence

// One HTTP GET to the worker (both callers want the same connection settings).
private fun open(url: String, readTimeout: Int): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        this.readTimeout = readTimeout
        useCaches = false // never allowed to paper over a stale latest.json
    }

// Ask the manifest what's current; null if we're already on it, the worker
// doesn't answer 200, or no worker is configured. The APK path is relative to
// the worker.
suspend fun latestRelease(): Release? = withContext(Dispatchers.IO) {
    if (BuildConfig.WORKER_URL.isBlank()) return@withContext null
    val base = BuildConfig.WORKER_URL.trimEnd('/')
    val c = open("$base/latest.json", 10_000)
    try {
        if (c.responseCode != 200) return@withContext null
        val o = JSONObject(c.inputStream.bufferedReader().readText())
        Release(
            o.getInt("versionCode"),
            o.getString("versionName"),
            o.optString("notes"),
            base + o.getString("apk"),
        ).takeIf { it.code > BuildConfig.VERSION_CODE }
    } finally {
        c.disconnect()
    }
}

// Fetch the release APK into the cache dir (FileProvider-shared with the
// installer), streaming with progress.
// The part file and the versioned name mean a half-download can never be
// mistaken for a ready one, and stale APKs get swept.
internal suspend fun download(
    ctx: android.content.Context,
    r: Release,
    progress: (Float) -> Unit,
): File = withContext(Dispatchers.IO) {
    val dir = File(ctx.cacheDir, "updates")
    val apk = File(dir, "LookOut-${r.code}.apk")
    if (apk.exists()) return@withContext apk
    dir.deleteRecursively()
    dir.mkdirs()
    val part = File(apk.path + ".part")
    val c = open(r.apkUrl, 30_000)
    try {
        check(c.responseCode == 200) { "Download failed (${c.responseCode})" }
        val total = c.contentLengthLong
        c.inputStream.use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(65536)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) progress(done.toFloat() / total)
                }
            }
        }
    } finally {
        c.disconnect()
    }
    part.renameTo(apk)
    apk
}

// Hand a downloaded APK to the system installer. First call with
// "install unknown apps" off opens that settings screen instead; the user
// comes back and taps Update again.
internal fun install(ctx: android.content.Context, apk: File) {
    if (!ctx.packageManager.canRequestPackageInstalls()) {
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        )
        return
    }
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", apk)
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

// While the app is resumed, check the manifest every minute and pop a dialog
// when a newer release exists. "Later" (or dismissing) moves it into
// UpdateBanner instead.
private const val POLL_MS = 60 * 1000L

@Composable
fun UpdateWatcher() {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                runCatching { latestRelease() }.getOrNull()?.let { fresh ->
                    // A different release than the known one asks again.
                    if (Updates.release?.code != fresh.code) Updates.later = false
                    Updates.release = fresh
                }
                delay(POLL_MS)
            }
        }
    }
    val r = Updates.release ?: return
    if (Updates.later) return
    Dialog(onDismissRequest = { Updates.later = true }) { UpdateCard(r, { Updates.later = true }) }
}

// The pending release as an inline card, once the dialog was put off.
@Composable
fun UpdateBanner() {
    val r = Updates.release ?: return
    if (!Updates.later) return
    UpdateCard(r, null)
}

@Composable
private fun UpdateCard(r: Release, onLater: (() -> Unit)?) {
    val ctx = LocalContext.current
    val runner = rememberRunner()
    val progress = remember { mutableStateOf<Float?>(null) }

    Column(
        Modifier
            .fillMaxWidth()
            .raised(color = if (onLater != null) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.primaryContainer, shape = RoundedCornerShape(18.dp))
            .padding(if (onLater != null) 24.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (onLater != null) {
            Text(
                "Something new for you two",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            "LookOut ${r.name} is ready",
            style = if (onLater != null) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
        )
        if (r.notes.isNotBlank()) {
            Text(
                r.notes,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        progress.value?.let { p -> LinearProgressIndicator({ p }, Modifier.fillMaxWidth()) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onLater != null && !runner.busy) {
                TextButton(onLater) { Text("Later") }
            }
            Spacer(Modifier.weight(1f))
            GlowButton(
                onClick = {
                    runner.go {
                        val apk = download(ctx, r) { p -> progress.value = p }
                        progress.value = null // download done; hide the bar
                        install(ctx, apk)
                    }
                },
                enabled = !runner.busy,
            ) {
                // Show that the download is running.
                Text(if (runner.busy) "Downloading…" else "Update now")
            }
        }
        runner.ErrorText()
    }
}

// Best-effort, may run from a background worker: ask the manifest (at most
// once an hour) and notify — never interrupt — when a newer release exists.
suspend fun notifyIfUpdate(ctx: android.content.Context) {
    val sp = prefs(ctx)
    val now = System.currentTimeMillis()
    if (now - sp.getLong("updateCheckedAt", 0) < CHECK_EVERY_MS) return
    sp.edit().putLong("updateCheckedAt", now).apply()

    val r = latestRelease() ?: return // null = no worker, non-200, or current
    if (sp.getInt("updateNotified", 0) >= r.code) return // already nudged for this one
    sp.edit().putInt("updateNotified", r.code).apply()

    val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
    nm.createNotificationChannel(
        android.app.NotificationChannel("updates", "App updates", android.app.NotificationManager.IMPORTANCE_DEFAULT)
    )
    // Tapping it opens the app.
    val tap = android.app.PendingIntent.getActivity(
        ctx, 9,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
    )
    nm.notify(
        9,
        android.app.Notification.Builder(ctx, "updates")
            .setSmallIcon(R.drawable.ic_heart)
            .setContentTitle("LookOut ${r.name} is ready")
            .setContentText(r.notes.ifBlank { "Open LookOut to install it" })
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build(),
    )
}

/** A release the worker offers: [code] is its versionCode, [apkUrl] absolute. */
class Release(val code: Int, val name: String, val notes: String, val apkUrl: String)

/** The newest release seen while the app runs, and whether the user put it off ("Later"). */
object Updates {
    var release by mutableStateOf<Release?>(null)
    var later by mutableStateOf(false)
}
