package com.peltara.app

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws Mochi, the partner's little companion, in [mood]. */
internal fun mochiDrawLambda(
    mood: Mood, floatArg: Float, colorA: Long, colorB: Long, stateA: State<*>, stateB: State<*>, scope: DrawScope,
): Unit = TODO()
