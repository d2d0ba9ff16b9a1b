package com.peltara.app

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback for Mochi in the given [mood]. */
internal class MochiDraw(
    private val mood: Mood,
    private val swell: Float,
    private val body: Long,
    private val cheeks: Long,
    private val breath: State<Float>,
    private val blink: State<Float>,
) : (DrawScope) -> Unit {
    /**
     * Forwards each draw to drawMochi with the captured values, the DrawScope last.
     */
    override operator fun invoke(scope: DrawScope) = drawMochi(mood, swell, body, cheeks, breath, blink, scope)
}
