package com.peltara.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Body and cheek colours per mood, in [Mood]'s order. */
private val tones = listOf(
    0xFFFFD6E0 to 0xFFFF8FAB, 0xFFDCD8FF to 0xFFA59BFF, 0xFFCFF3E4 to 0xFF6FD3A8,
    0xFFE8E2DC to 0xFFC4ABA0, 0xFFFFE3A8 to 0xFFFF9F5A, 0xFFD3ECFF to 0xFF7FB8F0,
)

/** Mochi in [mood], breathing (faster when excited) and blinking now and then. */
@Composable
fun Mochi(mood: Mood, modifier: Modifier) {
    val t = rememberInfiniteTransition("mochi")
    val breath = t.animateFloat(
        0f, 1f, infiniteRepeatable(tween(if (mood == Mood.Excited) 600 else 2000), RepeatMode.Reverse), "breath",
    )
    val blink = t.animateFloat(1f, 1f, infiniteRepeatable(keyframes { durationMillis = 4000; 1f at 3800; 0f at 3900 }), "blink")
    val (body, cheeks) = tones[mood.ordinal]
    Canvas(modifier, onDraw = MochiDraw(mood, 0.05f, body, cheeks, breath, blink))
}

/**
 * Draws Mochi, the partner's little companion, in [mood]: a round body in the colour [body] with
 * [cheeks] cheeks, swelling by up to [swell] of its size as [breath] (0..1) breathes, eyes open by
 * [blink] (0..1); eyes and mouth differ per mood.
 */
internal fun drawMochi(
    mood: Mood, swell: Float, body: Long, cheeks: Long, breath: State<Float>, blink: State<Float>, scope: DrawScope,
): Unit = with(scope) {
    val r = size.minDimension / 2 * (1 - swell + swell * breath.value)
    // Mochi sits on the bottom edge, so breathing lifts its top, not its base.
    val c = Offset(size.width / 2, size.height - r)
    val ink = Color(0xFF3B2A31)
    val line = Stroke(r / 10, cap = StrokeCap.Round)
    drawOval(Color(body), Offset(c.x - r * 1.05f, c.y - r * 0.95f), Size(r * 2.1f, r * 1.9f))
    for (s in listOf(-1f, 1f)) {
        drawCircle(Color(cheeks), r * 0.15f, Offset(c.x + s * r * 0.55f, c.y + r * 0.2f))
        // Waiting Mochi looks aside; sleepy and tired ones have their eyes shut.
        val e = Offset(c.x + s * r * 0.35f + if (mood == Mood.Waiting) r * 0.12f else 0f, c.y - r * 0.1f)
        if (mood == Mood.Sleepy || mood == Mood.Tired) {
            // Tired eyes droop outwards.
            val droop = if (mood == Mood.Tired) r * 0.06f else 0f
            drawLine(ink, e - Offset(r * 0.12f, if (s < 0) -droop else 0f), e + Offset(r * 0.12f, if (s > 0) droop else 0f), r / 10, StrokeCap.Round)
        } else {
            val big = if (mood == Mood.Excited) 1.4f else 1f
            val h = r * 0.22f * big * blink.value.coerceAtLeast(0.1f)
            drawOval(ink, Offset(e.x - r * 0.08f * big, e.y - h / 2), Size(r * 0.16f * big, h))
        }
    }
    val m = Offset(c.x, c.y + r * 0.3f)
    val mouth = Size(r * 0.4f, r * 0.3f)
    val corner = m - Offset(r * 0.2f, r * 0.15f)
    when (mood) {
        Mood.Happy -> drawArc(ink, 20f, 140f, false, corner, mouth, style = line)
        Mood.Excited -> drawArc(ink, 0f, 180f, true, corner, mouth)
        Mood.Tired -> drawArc(ink, 200f, 140f, false, corner + Offset(0f, r * 0.15f), mouth, style = line)
        Mood.OnCall -> drawCircle(ink, r * 0.09f, m, style = line)
        Mood.Sleepy, Mood.Waiting -> drawLine(ink, m - Offset(r * 0.12f, 0f), m + Offset(r * 0.12f, 0f), r / 10, StrokeCap.Round)
    }
}
