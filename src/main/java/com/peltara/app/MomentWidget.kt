package com.peltara.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The home-screen widget; each update refreshes it in the background,
 * giving up after nine seconds.
 */
class MomentWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns; finally ensures finish always
        // runs.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            // Failures are caught and a timeout yields null, so neither throws.
            try { withTimeoutOrNull(9_000) { runCatching { updateMomentWidget(ctx) } } }
            finally { pending.finish() }
        }
    }
}
