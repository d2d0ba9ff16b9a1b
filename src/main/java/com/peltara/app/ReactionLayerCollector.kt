package com.peltara.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emit suspends about 2.55 s, so later reactions wait their turn.
 */
internal class ReactionLayerCollector(
    private val last: MutableState<String?>,
    private val shown: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // last is never cleared here, unlike shown.
        last.value = value
        shown.value = value
        // Keep the reaction on screen, then hide it and wait for the exit to finish.
        delay(2300)
        shown.value = null
        delay(250)
    }
}
