package com.peltara.app

import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

private const val FRAME_MS = 160L   // ~6 fps
private const val FRAME_SIDE = 480
private const val STILL_MS = 1000L
/**
 * 256 × 1024 = 262,144 bytes.
 */
private const val MAX_QUEUE = 256L * 1024

/**
 * Built once on first use; pings every 20 seconds catch a dead connection.
 */
private val http by lazy { OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build() }

fun liveIntent(ctx: Context, code: String, id: String, partnerName: String, send: Boolean) =
    Intent(ctx, LiveActivity::class.java)
        .putExtra("code", code).putExtra("id", id).putExtra("name", partnerName).putExtra("send", send)

/** The live camera view: the partner's phone sends ([send]), the asker watches. */
class LiveActivity : androidx.activity.ComponentActivity() {
    var name = ""
    var send = false
    var key: CoupleKey? = null
    var back = true
    fun setWatching(watching: Boolean): Unit = TODO()
    fun setStatus(text: String): Unit = TODO()
    fun setFrame(frame: android.graphics.Bitmap): Unit = TODO()
    fun end(reason: String): Unit = TODO()
    fun startCamera(): Unit = TODO()

    @androidx.compose.runtime.Composable
    fun SenderUi(): Unit = TODO()

    @androidx.compose.runtime.Composable
    fun WatcherUi(code: String, id: String): Unit = TODO()
}
