// Stands in for LookOut's push worker (BuildConfig.WORKER_URL), which can't be had here: it serves latest.json
// and the APK it names from a folder, and relays the live view's WebSocket between the two phones. Built on
// OkHttp's mockwebserver; it listens on 127.0.0.1 only.
package com.peltara.worker

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.source

/**
 * The worker stand-in, serving [folder].
 *
 * HTTP: `/latest.json` and `<apk>` for the file latest.json's "apk" names (a path under [folder],
 * starting with "/"); anything else is 404.
 *
 * Live: a WebSocket at `/live/{code}/{id}?role=send|watch`, one sender and one watcher per (code, id), a newer
 * socket replacing (and closing) the older of its role. Binary frames go sender → watcher (dropped with no
 * watcher), text "flip" goes watcher → sender. The sender hears "watching" once a watcher is there and
 * "waiting" while none has come; the side that stays when the other leaves hears "ended" (the sender left)
 * or "left" (the watcher left) and is closed with 1000.
 */
class WorkerStub(private val folder: File) : Closeable {
    private val server = MockWebServer()
    private val lock = Any()
    private val pairs = HashMap<String, Link>() // by "code/id"; guarded by lock

    private class Link {
        var sender: WebSocket? = null
        var watcher: WebSocket? = null
    }

    /** Base URL, e.g. "http://127.0.0.1:18787", with no trailing slash; valid once started. */
    val url: String get() = "http://127.0.0.1:${server.port}"

    /** Binds 127.0.0.1 on [port] (0 picks a free one). */
    fun start(port: Int = 0): WorkerStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val u = request.requestUrl ?: return notFound()
        val seg = u.pathSegments
        val path = "/" + seg.joinToString("/") // decoded; HttpUrl has already resolved any "." and ".."
        if (seg.size == 3 && seg[0] == "live") {
            val send = when (u.queryParameter("role")) { "send" -> true; "watch" -> false; else -> return notFound() }
            return MockResponse().withWebSocketUpgrade(Peer("${seg[1]}/${seg[2]}", send))
        }
        val manifest = File(folder, "latest.json")
        if (!manifest.isFile) return notFound()
        if (path == "/latest.json") return file(manifest, "application/json")
        // Only the one file the manifest names is served.
        val apk = apkPath(manifest.readText()) ?: return notFound()
        if (path != apk) return notFound()
        val f = File(folder, apk.removePrefix("/"))
        if (!f.isFile) return notFound()
        return file(f, "application/vnd.android.package-archive")
    }

    /** latest.json's "apk" string, "/" prefixed; a plain pattern, as the manifest is one flat object. */
    private fun apkPath(json: String): String? =
        Regex(""""apk"\s*:\s*"((?:[^"\\]|\\.)*)"""").find(json)?.groupValues?.get(1)
            ?.replace("\\/", "/")?.let { if (it.startsWith("/")) it else "/$it" }

    private fun file(f: File, type: String): MockResponse {
        val body = Buffer().apply { f.source().use { writeAll(it) } }
        return MockResponse().setHeader("Content-Type", type).setBody(body) // setBody sets Content-Length
    }

    private fun notFound() = MockResponse().setResponseCode(404)

    /** One live socket: [key] is "code/id", [send] its role. Callbacks run on that socket's own thread. */
    private inner class Peer(private val key: String, private val send: Boolean) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val p = pairs.getOrPut(key) { Link() }
                val old = if (send) p.sender else p.watcher
                if (send) p.sender = webSocket else p.watcher = webSocket
                old?.close(1000, "replaced")
                if (send) webSocket.send(if (p.watcher != null) "watching" else "waiting")
                else p.sender?.send("watching")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) { pairs[key]?.takeIf { send && it.sender === webSocket }?.watcher?.send(bytes) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (send || text != "flip") return
            synchronized(lock) { pairs[key]?.takeIf { it.watcher === webSocket }?.sender?.send(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null) // answer the peer's close
            left(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = left(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)

        /** Acts once, for a socket still current; a replaced socket's goodbye changes nothing. */
        private fun left(webSocket: WebSocket) {
            synchronized(lock) {
                val p = pairs[key] ?: return
                if (send && p.sender === webSocket) {
                    p.sender = null
                    p.watcher?.let { it.send("ended"); it.close(1000, "ended") }
                    p.watcher = null
                } else if (!send && p.watcher === webSocket) {
                    p.watcher = null
                    p.sender?.let { it.send("left"); it.close(1000, "left") }
                    p.sender = null
                }
                if (p.sender == null && p.watcher == null) pairs.remove(key)
            }
        }
    }
}

/** `main(folder [port])`: serves the folder on 127.0.0.1 (port 18787 by default) until killed. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: WorkerStub <folder> [port]" }
    val folder = File(args[0])
    require(folder.isDirectory) { "not a folder: $folder" }
    val stub = WorkerStub(folder).start(args.getOrNull(1)?.toInt() ?: 18787)
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    println(stub.url)
    Thread.currentThread().join() // the server's threads do the work
}
