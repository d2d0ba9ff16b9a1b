package com.peltara.app

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback for Mochi in the given [mood]. */
internal class MochiDrawLambda(
    private val mood: Mood,
    private val floatArg: Float,
    private val colorA: Long,
    private val colorB: Long,
    private val stateA: State<*>,
    private val stateB: State<*>,
) : Function1<DrawScope, Unit> {
    /**
     * Forwards each draw to mochiDrawLambda with the captured values, the DrawScope last.
     */
    override operator fun invoke(p1: DrawScope) = mochiDrawLambda(mood, floatArg, colorA, colorB, stateA, stateB, p1)
}
