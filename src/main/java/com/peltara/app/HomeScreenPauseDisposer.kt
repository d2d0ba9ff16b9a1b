package com.peltara.app

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** Cancels the live job when the screen pauses or is disposed. */
class HomeScreenPauseDisposer(
    val scope: LifecycleResumePauseEffectScope,
    private val live: Job,
) : LifecyclePauseOrDisposeEffectResult {

    /**
     * This runs on pause as well as on dispose, so the live job also stops while the screen is
     * paused.
     */
    override fun runPauseOrOnDisposeEffect() {
        live.cancel()
    }
}
