package com.peltara.app

import android.content.Context

// Failures are ignored; the next refresh tries again.
class RefreshStatusUpload(private val context: Context) {
    suspend fun run() {
        // Catches every Throwable, so one failed upload never reaches the caller.
        runCatching { uploadStatus(context) }
    }
}
