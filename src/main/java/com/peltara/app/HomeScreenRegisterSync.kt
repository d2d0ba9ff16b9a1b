package com.peltara.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Syncs moments for the pairing code, ignoring any failure. */
internal class HomeScreenRegisterSync(
    private val ctx: Context,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure is swallowed, so a failed sync never throws into the caller.
        runCatching { syncMoments(ctx, code) }
    }
}
