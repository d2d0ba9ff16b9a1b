package com.peltara.app

import android.content.Context

// Failures are ignored; the next refresh tries again.
class RefreshMomentsSync(private val context: Context, private val code: String) {
    suspend fun run() {
        runCatching {
            syncMoments(context, code)
            // Runs only if syncMoments returns without throwing.
            updateMomentWidget(context)
        }
    }
}
