/*
 * At process start, puts an HTTP response cache under cacheDir and then calls watchCalls with the
 * Application.
 */
package com.peltara.app

import android.app.Application
import android.net.http.HttpResponseCache
import java.io.File

class LookOutApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 20 MB disk cache for HTTP responses.
        HttpResponseCache.install(File(cacheDir, "http"), 20L * 1024 * 1024)
        watchCalls(this)
    }
}
