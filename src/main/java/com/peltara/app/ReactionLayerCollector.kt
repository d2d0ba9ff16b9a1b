package com.peltara.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emit suspends about 2.55 s, so later reactions wait their turn.
 */
internal class ReactionLayerCollector(
    private val lastDelegate: MutableState<String?>,
    private val shownDelegate: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // lastDelegate is never cleared here, unlike shownDelegate.
        lastDelegate.value = value
        shownDelegate.value = value
        // Keep the reaction on screen, then hide it and wait for the exit to finish.
        delay(2300)
        shownDelegate.value = null
        delay(250)
    }
}
