/*
 * Repeats pinging the partner, waiting, then re-checking the pairing, swallowing each step's
 * failure.
 */
package com.peltara.app

import android.content.Context
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Pings the partner and re-checks the pairing every 30 seconds until cancelled. */
internal class HomeScreenLive(
    private val ctx: Context,
    private val code: String,
    private val user: FirebaseUser,
    private val partnerUid: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The loop has no exit condition and ends only when cancellation is thrown from delay,
        // which sits outside runCatching.
        while (true) {
            runCatching { pingPartnerIfStale(ctx, code, user.uid, partnerUid) }
            delay(30000L)
            runCatching { checkStillPaired(user.uid, code) }
        }
    }
}
