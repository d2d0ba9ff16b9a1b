package com.peltara.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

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

/**
 * The live camera view: the partner's phone sends ([send]) its camera, sealed with the couple key, through the
 * worker's relay; the asker watches. Either side leaving, or the screen being left, ends it.
 */
class LiveActivity : ComponentActivity() {
    var name = ""
    var send = false
    var key: CoupleKey? = null
    var back = true

    /** The picture on screen: the frame last received, or on the sender the one last sent. */
    var picture by mutableStateOf<Bitmap?>(null)
        private set
    var camera: Camera? = null
        private set
    private var note by mutableStateOf("")
    private var ended by mutableStateOf<String?>(null)
    private var socket: WebSocket? = null
    @Volatile private var watched = false
    @Volatile private var shot: Shot? = null

    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else end("Camera permission is needed to share the live view.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = intent.getStringExtra("code") ?: return finish()
        val id = intent.getStringExtra("id") ?: return finish()
        name = intent.getStringExtra("name") ?: "Your partner"
        send = intent.getBooleanExtra("send", false)
        note = "Waiting for $name…"
        setContent { LookOutTheme { LiveContent(code, id) } }
        lifecycleScope.launch {
            key = runCatching { requireCoupleKey(this@LiveActivity, code, name) }.getOrElse { return@launch end(friendly(it)) }
            if (ended != null) return@launch
            // OkHttp takes the worker's http(s) address for the ws(s) one.
            val url = "${BuildConfig.WORKER_URL.trimEnd('/')}/live/$code/$id?role=${if (send) "send" else "watch"}"
            val ws = http.newWebSocket(Request.Builder().url(url).build(), LiveActivityConnectListener(this@LiveActivity))
            socket = ws
            if (!send) return@launch
            if (hasPermission(this@LiveActivity, Manifest.permission.CAMERA)) startCamera() else askCamera.launch(Manifest.permission.CAMERA)
            sendFrames(ws)
        }
    }

    // Leaving the screen stops the camera and the session, as the request promised.
    override fun onStop() {
        super.onStop()
        end("Live view ended")
    }

    fun setWatching(watching: Boolean) {
        watched = watching
    }

    fun setStatus(text: String) {
        note = text
    }

    fun setFrame(frame: Bitmap) {
        picture = frame
    }

    /** Shows [reason] and stops the socket and the camera; only the first call counts. Any thread. */
    fun end(reason: String) = runOnUiThread {
        if (ended != null) return@runOnUiThread
        ended = reason
        socket?.close(1000, null)
        camera?.release()
        camera = null
    }

    /** (Re)opens the camera facing [back]'s way; its preview frames wait in [shot] for [sendFrames]. */
    fun startCamera() {
        if (ended != null) return
        camera?.release()
        camera = null
        val info = Camera.CameraInfo()
        val facing = if (back) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
        // A phone without a camera facing that way uses its first one.
        val n = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing } ?: 0
        camera = runCatching {
            Camera.getCameraInfo(n, info)
            val turn = info.orientation
            Camera.open(n).apply {
                // Preview frames need a preview target; an unseen texture serves, the screen shows what is sent.
                setPreviewTexture(SurfaceTexture(0))
                val size = parameters.previewSize
                setPreviewCallback { data, _ -> shot = Shot(data, size.width, size.height, turn) }
                startPreview()
            }
        }.getOrElse { return end("Couldn't open the camera") }
    }

    /**
     * Every FRAME_MS while someone watches: the newest camera frame, upright and scaled, as a sealed JPEG.
     * With no new frame the last one goes again every STILL_MS, so a watcher who just came gets a picture;
     * a full queue (a slow network) drops frames rather than lagging behind.
     */
    private suspend fun sendFrames(ws: WebSocket) = withContext(Dispatchers.Default) {
        var jpeg: ByteArray? = null
        var sentAt = 0L
        while (ended == null) {
            val s = shot
            shot = null
            if (s != null) {
                val bmp = s.bitmap()
                picture = bmp
                jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
            }
            val now = SystemClock.elapsedRealtime()
            val j = jpeg
            if (watched && j != null && (s != null || now - sentAt >= STILL_MS) && ws.queueSize() < MAX_QUEUE) {
                ws.send(key!!.seal(j).toByteString())
                sentAt = now
            }
            delay(FRAME_MS)
        }
    }

    @Composable
    private fun Screen(button: String, onClick: () -> Unit) {
        Box(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding()) {
            picture?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
            Column(
                Modifier.align(Alignment.BottomCenter).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val reason = ended
                val text = reason ?: note
                if (text.isNotEmpty()) Text(text, color = Color.White)
                if (reason != null) GlowButton(::finish) { Text("Close") } else GlowButton(onClick) { Text(button) }
            }
        }
    }

    @Composable
    fun SenderUi() = Screen("Stop", ::finish)

    @Composable
    fun WatcherUi(code: String, id: String) {
        val state = rememberDoc(requestRef(code, id)).value?.getString("state").orEmpty()
        LaunchedEffect(state) { endIfDeclined(state, this@LiveActivity) }
        Screen("Flip") { socket?.send("flip") }
    }
}

/** One NV21 preview frame of [w]×[h]; [turn] degrees clockwise make it upright. */
private class Shot(val data: ByteArray, val w: Int, val h: Int, val turn: Int) {
    /** Upright, its longer side FRAME_SIDE at most: each pixel the nearest camera pixel, YUV to RGB (full range). */
    fun bitmap(): Bitmap {
        val f = min(1f, FRAME_SIDE.toFloat() / max(w, h))
        val ow = (w * f).toInt()
        val oh = (h * f).toInt()
        val px = IntArray(ow * oh) { i ->
            val x = (i % ow / f).toInt()
            val y = (i / ow / f).toInt()
            val l = data[y * w + x].toInt() and 255
            // After the Y plane: one V, U pair for each 2×2 block.
            val c = w * h + y / 2 * w + (x and 1.inv())
            val v = (data[c].toInt() and 255) - 128
            val u = (data[c + 1].toInt() and 255) - 128
            android.graphics.Color.rgb(channel(l + 1.402f * v), channel(l - 0.344f * u - 0.714f * v), channel(l + 1.772f * u))
        }
        val m = Matrix().apply { setRotate(turn.toFloat()) }
        return Bitmap.createBitmap(Bitmap.createBitmap(px, ow, oh, Bitmap.Config.ARGB_8888), 0, 0, ow, oh, m, true)
    }

    private fun channel(x: Float) = x.toInt().coerceIn(0, 255)
}
