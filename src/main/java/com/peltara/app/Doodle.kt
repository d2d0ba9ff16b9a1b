package com.peltara.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser

/** The inks the Doodle tab offers; the first is the one it starts with. */
internal val Inks = listOf(0xFF2B2230, 0xFFFF5C8A, 0xFF4A90E2, 0xFF3DBE8B, 0xFFFFB020).map { it.toInt() }

// Pen widths, as fractions of the canvas width.
private val Widths = listOf(0.012f, 0.025f, 0.05f)

/** The Doodle tab: draw with a finger, then send it to the partner as a moment. */
@Composable
fun DoodleTab(code: String, user: FirebaseUser, partnerUid: String, partnerName: String) {
    val ctx = LocalContext.current
    val runner = rememberRunner()
    val strokes = remember { mutableStateListOf<DoodleStroke>() }
    var ink by remember { mutableIntStateOf(Inks[0]) }
    var width by remember { mutableFloatStateOf(Widths[1]) }
    Column(
        Modifier.fillMaxSize().padding(20.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 3:4, the shape momentBitmap renders a doodle in.
        Canvas(
            Modifier.weight(1f, fill = false).aspectRatio(0.75f)
                .raised(Color.White, RoundedCornerShape(22.dp))
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Points are kept as fractions of the canvas, so render draws them at any size.
                        fun at(p: Offset) = Offset(p.x / size.width, p.y / size.height)
                        val points = mutableStateListOf(at(down.position))
                        strokes += DoodleStroke(ink, width, points)
                        while (true) {
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                            if (change == null || !change.pressed) break
                            change.consume()
                            points += at(change.position)
                        }
                    }
                },
            "Doodle canvas",
        ) { drawIntoCanvas { drawStrokes(it.nativeCanvas, size.width, size.height, strokes) } }
        // Eight 30 dp choices fit the 280 dp a 320 dp phone leaves inside the padding.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            for (c in Inks) Pick(ink == c, { ink = c }) { Box(Modifier.size(22.dp).background(Color(c), CircleShape)) }
            Spacer(Modifier.size(4.dp))
            for (w in Widths) Pick(width == w, { width = w }) { Box(Modifier.size((w * 300).dp).background(Color(ink), CircleShape)) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ strokes.clear() }, enabled = strokes.isNotEmpty()) { Text("Clear") }
            Spacer(Modifier.weight(1f))
            GlowButton(
                {
                    runner.go {
                        sendDoodleMoment(ctx, code, user.uid, partnerUid, partnerName, strokes.toList())
                        strokes.clear()
                        react("Doodle sent to $partnerName")
                    }
                },
                enabled = strokes.isNotEmpty() && !runner.busy,
            ) { Text(if (runner.busy) "Sending…" else "Send") }
        }
        runner.ErrorText()
    }
}

// A round choice of ink or width, ringed while chosen.
@Composable
private fun Pick(chosen: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(30.dp).clip(CircleShape)
            .border(2.dp, if (chosen) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}
