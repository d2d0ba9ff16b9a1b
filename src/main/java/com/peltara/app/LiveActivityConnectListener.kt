/*
 * Passes the live socket's events to LiveActivity. Text messages change the watching flag and
 * status, end the view, or flip the camera. Binary messages are sealed JPEG frames, which only a
 * watcher opens with the couple key and paints. A failure or closing from the other end ends the
 * view with a reason, and only the first end call counts.
 */
package com.peltara.app

import android.graphics.BitmapFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class LiveActivityConnectListener(
    private val activity: LiveActivity,
) : WebSocketListener() {
    // WebSocket callbacks come in on a background thread; the camera restart is bounced to main.
    override fun onMessage(webSocket: WebSocket, text: String) {
        when (text) {
            "watching" -> { activity.setWatching(true); activity.setStatus("${activity.name} is watching") }
            "waiting" -> { activity.setWatching(false); activity.setStatus("Waiting for ${activity.name}…") }
            "left", "ended" -> activity.end("${activity.name} ${if (text == "left") "left" else "stopped sharing"}")
            "flip" -> activity.runOnUiThread { activity.back = !activity.back; activity.startCamera() }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (activity.send) return // the sender never paints incoming frames
        // A frame the key can't open, or one that doesn't decode as an image, is dropped and the
        // last picture stays.
        val plain = runCatching { activity.key!!.open(bytes.toByteArray()) }.getOrNull() ?: return
        val img = BitmapFactory.decodeByteArray(plain, 0, plain.size) ?: return
        activity.setFrame(img)
        activity.setStatus("")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        val code = response?.code
        // An HTTP answer to the handshake shows its code, 403 has its own text, and with no
        // response the throwable's friendly text is shown.
        val reason = when {
            code == 403 -> "This live view isn't available any more"
            code != null -> "Couldn't connect (error $code)"
            else -> friendly(t)
        }
        activity.end(reason)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        activity.end("Live view ended")
    }
}
