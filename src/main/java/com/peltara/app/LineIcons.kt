/*
 * Draws each LineIcon as rounded-stroke line art on a Canvas. Every coordinate is a fraction of
 * the canvas's shorter side, so the icon scales with its size. The Calls and Handset icons share
 * the handset helper. Only the Live icon reads the pulse transition, and only when animate is
 * true.
 */
package com.peltara.app

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun LineIcon(icon: LineIcon, color: Color, modifier: Modifier, animate: Boolean = false) {
    // The transition runs whatever animate is set to; animate only decides whether the Live dot
    // uses its value.
    val tr = rememberInfiniteTransition(label = "icon")
    // Alpha swings from 0.35 to 1 over 900 ms and back, so one full cycle takes 1.8 s.
    val pulse =
        tr.animateFloat(
            0.35f,
            1f,
            infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "pulse"
        )
    Canvas(modifier = modifier) {
        // Shapes sit in the top-left s by s square, so on a non-square canvas they are not centred
        // along the longer axis.
        val s = size.minDimension
        // Stroke is 7.5% of s, for example 3 px on a 40 px icon.
        val sw = s * 0.075f
        val st = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (icon) {
            LineIcon.Handset -> handset(color, st, Offset(s * 0.5f, s * 0.5f), s * 0.8f)
            LineIcon.Calls -> {
                // A smaller handset, shifted left and down, leaves room for the lines on the
                // right.
                handset(color, st, Offset(s * 0.36f, s * 0.56f), s * 0.62f)
                for (i in 0..2) {
                    // For i = 0, 1 and 2, the lines sit at y 0.22s, 0.37s and 0.52s, with lengths
                    // 0.26s, 0.20s and 0.14s, all starting at x 0.66s.
                    val y = s * (0.22f + i * 0.15f)
                    val len = 0.26f - i * 0.06f
                    drawLine(
                        color,
                        Offset(s * 0.66f, y),
                        Offset(s * (0.66f + len), y),
                        strokeWidth = sw,
                        cap = StrokeCap.Round
                    )
                }
            }
            LineIcon.Live -> {
                drawRoundRect(
                    color,
                    topLeft = Offset(s * 0.08f, s * 0.28f),
                    size = Size(s * 0.58f, s * 0.46f),
                    cornerRadius = CornerRadius(s * 0.1f),
                    style = st
                )
                // This closed trapezoid starts just right of the body. It widens from 0.14s tall
                // to 0.42s at x 0.92s.
                val tri =
                    Path().apply {
                        moveTo(s * 0.68f, s * 0.44f)
                        lineTo(s * 0.92f, s * 0.30f)
                        lineTo(s * 0.92f, s * 0.72f)
                        lineTo(s * 0.68f, s * 0.58f)
                        close()
                    }
                drawPath(tri, color, style = st)
                // The dot uses threadRed, not color; when animate is false its alpha stays at 1.
                drawCircle(
                    threadRed.copy(alpha = if (animate) pulse.value else 1f),
                    radius = s * 0.07f,
                    center = Offset(s * 0.22f, s * 0.42f)
                )
            }
            LineIcon.Camera -> {
                drawRoundRect(
                    color,
                    topLeft = Offset(s * 0.10f, s * 0.30f),
                    size = Size(s * 0.80f, s * 0.52f),
                    cornerRadius = CornerRadius(s * 0.12f),
                    style = st
                )
                // The path is left open, so its ends rest on the body's top edge at 0.30s with no
                // line across.
                val bump =
                    Path().apply {
                        moveTo(s * 0.34f, s * 0.30f)
                        lineTo(s * 0.40f, s * 0.18f)
                        lineTo(s * 0.60f, s * 0.18f)
                        lineTo(s * 0.66f, s * 0.30f)
                    }
                drawPath(bump, color, style = st)
                drawCircle(color, radius = s * 0.14f, center = Offset(s * 0.5f, s * 0.56f), style = st)
            }
            LineIcon.Gallery -> {
                drawRoundRect(
                    color,
                    topLeft = Offset(s * 0.10f, s * 0.16f),
                    size = Size(s * 0.80f, s * 0.68f),
                    cornerRadius = CornerRadius(s * 0.12f),
                    style = st
                )
                drawCircle(color, radius = s * 0.07f, center = Offset(s * 0.34f, s * 0.36f), style = st)
                // An open polyline with peaks at x 0.40s and 0.68s, kept above the frame's bottom
                // edge at 0.84s.
                val hill =
                    Path().apply {
                        moveTo(s * 0.14f, s * 0.76f)
                        lineTo(s * 0.40f, s * 0.50f)
                        lineTo(s * 0.56f, s * 0.64f)
                        lineTo(s * 0.68f, s * 0.54f)
                        lineTo(s * 0.88f, s * 0.74f)
                    }
                drawPath(hill, color, style = st)
            }
        }
    }
}

// Curved receiver stroke with round ear/mouth pieces, centred on c and scaled by w.
private fun DrawScope.handset(tint: Color, st: Stroke, c: Offset, w: Float) {
    // The curve runs from upper left of c to lower right; the two circles below cover these end
    // points.
    val p =
        Path().apply {
            moveTo(c.x - w * 0.38f, c.y - w * 0.30f)
            cubicTo(
                c.x - w * 0.50f,
                c.y + w * 0.10f,
                c.x - w * 0.05f,
                c.y + w * 0.50f,
                c.x + w * 0.32f,
                c.y + w * 0.38f
            )
        }
    // The receiver line is 1.6 times st.width and has no round join. For the Handset icon, 0.075s
    // becomes 0.12s.
    drawPath(p, tint, style = Stroke(width = st.width * 1.6f, cap = StrokeCap.Round))
    // End pieces are filled circles of radius 1.3 times st.width, which is 0.0975s for the Handset
    // icon.
    drawCircle(tint, radius = st.width * 1.3f, center = Offset(c.x - w * 0.38f, c.y - w * 0.30f))
    drawCircle(tint, radius = st.width * 1.3f, center = Offset(c.x + w * 0.32f, c.y + w * 0.38f))
}
