package com.peltara.app

import android.util.LruCache
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.tan

private const val T = 256.0 // tile size in world px

// Decoded tiles keyed by "z/x/y".
private val tiles = LruCache<String, ImageBitmap>(200)

// Limits concurrent tile fetches.
private val fetching = Semaphore(4)

/** Web-Mercator projection at integer zoom z: world-pixel coords (0..2^z*T). */
private fun wx(lng: Double, z: Int) = (lng + 180) / 360 * (1 shl z) * T
private fun wy(lat: Double, z: Int): Double {
    val r = Math.toRadians(lat)
    return (1 - ln(tan(r) + 1 / cos(r)) / Math.PI) / 2 * (1 shl z) * T
}
private fun lngAt(x: Double, z: Int) = x / ((1 shl z) * T) * 360 - 180
private fun latAt(y: Double, z: Int): Double {
    val n = Math.PI - 2 * Math.PI * y / ((1 shl z) * T)
    return Math.toDegrees(atan(Math.sinh(n)))
}

/** Ground resolution (m/px) at a latitude and zoom. */
private fun metresPerPx(lat: Double, z: Int) = 156_543.03392 * cos(Math.toRadians(lat)) / (1 shl z)

private fun Float.dp(density: Float) = this * density
private fun Int.dp(density: Float) = this * density

/**
 * A simple Compose-based map: composites map tiles and draws vector overlays
 * (radius circles and pins) in projection space, anchored to coordinates,
 * not pixels.
 */
@Composable
fun TileMap(
    state: MapState,
    modifier: Modifier,
    circles: List<MapCircle> = emptyList(),
    pins: List<MapPin> = emptyList(),
    /** If set, draw a position dot at the screen centre with an
     *  accuracy ring (metres). */
    accuracyM: Float? = null
) {
    val size = remember { mutableStateOf(IntSize.Zero) }
    val generation = remember { mutableIntStateOf(0) } // bumps when a tile arrives
    val gesture = remember { mutableStateOf(1f) }
    val density = LocalDensity.current
    val dpPx = density.density
    // At density 2 this gives 1.5, so a 256-px tile is drawn 384 screen px wide.
    val tilePx = 0.75f * dpPx // screen px per world px

    val z = state.zoom
    // World coords of the viewport top-left.
    val centerX = wx(state.lng, z)
    val centerY = wy(state.lat, z)
    // Half the viewport, converted from screen px to world px, taken left and up of the centre.
    val originX = centerX - size.value.width / 2.0 / tilePx
    val originY = centerY - size.value.height / 2.0 / tilePx

    // Visible tile indices.
    val tilesVisible: List<Triple<Int, Int, String>> =
        if (size.value == IntSize.Zero) emptyList() else buildList {
            val x0 = floor(originX / T).toInt()
            val x1 = floor((originX + size.value.width / tilePx) / T).toInt()
            val y0 = floor(originY / T).toInt()
            val y1 = floor((originY + size.value.height / tilePx) / T).toInt()
            val n = 1 shl z
            for (tx in x0..x1) for (ty in y0..y1) {
                // x wraps around the world but y does not: with n = 4, tx = -1 becomes ((-1 % 4) +
                // 4) % 4 = 3, while rows outside 0 until n are skipped.
                if (ty in 0 until n) add(Triple(tx, ty, "$z/${((tx % n) + n) % n}/$ty"))
            }
        }

    // Fetch missing tiles bounded: concurrent at most 4 at a time, cancelled
    // when the set of missing tiles changes.
    val missing = tilesVisible.map { it.third }.filter { tiles[it] == null }
    // Keyed on the missing list, so when that list changes this coroutine is cancelled along with
    // every fetch it launched.
    LaunchedEffect(missing) {
        missing.forEach { key ->
            launch {
                val (tz, tx, ty) = key.split('/').map { it.toInt() }
                // Acquired before the try so release only follows a successful acquire; the
                // finally releases even when the fetch throws or is cancelled.
                fetching.acquire()
                val bmp = try {
                    withContext(Dispatchers.IO) { tile(tz, tx, ty) }
                } finally {
                    fetching.release()
                }
                if (bmp != null) {
                    tiles.put(key, bmp.asImageBitmap())
                    generation.intValue++
                }
            }
        }
    }

    Canvas(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { size.value = it }
            .pointerInput(tilePx) {
                detectTransformGestures { centroid, pan, zm, _ ->
                    // Pan by dragging (finger moves one way → centre moves the
                    // other way); pinching accumulates until it crosses a zoom step.
                    val cz = state.zoom
                    val cx = wx(state.lng, cz)
                    val cy = wy(state.lat, cz)
                    // Pan arrives in screen px; dividing by tilePx converts it to world px.
                    val newCenterX = cx - pan.x / tilePx
                    val newCenterY = cy - pan.y / tilePx
                    // re-derive lat/lng from the new centre at the current zoom
                    state.lng = lngAt(newCenterX, cz)
                    // Clamped because wy diverges towards the poles, where 1/cos(lat) grows
                    // without bound.
                    state.lat = latAt(newCenterY, cz).coerceIn(-85.0, 85.0)
                    gesture.value *= zm
                    // The pinch factor multiplies across events: two events of 1.25 give 1.5625,
                    // crossing 1.5 for one level in, then the product restarts at 1. The 0.66
                    // bound is roughly 1/1.5 for zooming out.
                    if (gesture.value > 1.5f) {
                        state.zoomBy(+1); gesture.value = 1f
                    } else if (gesture.value < 0.66f) {
                        state.zoomBy(-1); gesture.value = 1f
                    }
                }
            }
    ) {
        // Reading the counter in the draw block makes drawing observe it, so each arriving tile
        // triggers a redraw.
        val expect = generation.intValue // read so drawing re-runs on tile load
        drawRect(Color(0xFFEFE7E3))

        // Draw each tile at its screen-pixel origin.
        for ((tx, ty, key) in tilesVisible) {
            tiles[key]?.let { img ->
                val sx = ((tx * T - originX) * tilePx).roundToInt()
                val sy = ((ty * T - originY) * tilePx).roundToInt()
                // One pixel is added after rounding up so neighbouring tiles overlap rather than
                // leave seams where rounded offsets differ; at tilePx 1.5 a tile spans 384 px and
                // is drawn 385 wide.
                val d = ceil(T * tilePx).toInt() + 1
                drawImage(img, dstOffset = IntOffset(sx, sy), dstSize = IntSize(d, d))
            }
        }

        // Vector overlays — true-to-scale in projection space.
        fun screenOf(lat: Double, lng: Double): Offset =
            Offset(((wx(lng, z) - originX) * tilePx).toFloat(), ((wy(lat, z) - originY) * tilePx).toFloat())

        for (c in circles) {
            // Scaled at the circle's own latitude, so the same radius covers more pixels further
            // from the equator.
            val radiusPx = (c.radiusM / metresPerPx(c.lat, z)) * tilePx
            val centre = screenOf(c.lat, c.lng)
            drawCircle(c.color.copy(alpha = 0.16f), radiusPx.toFloat(), centre)
            drawCircle(c.color, radiusPx.toFloat(), centre, style = Stroke(2.dp(dpPx)))
        }
        for (p in pins) {
            val centre = screenOf(p.lat, p.lng)
            drawCircle(Color.White, 9.dp(dpPx), centre)
            drawCircle(p.color, 6.dp(dpPx), centre)
        }

        // Position dot at the screen centre with a dashed accuracy ring.
        accuracyM?.let { acc ->
            val centreX = size.value.width / 2f
            val centreY = size.value.height / 2f
            // Uses the map centre's latitude, matching the dot drawn at the screen centre.
            val radiusPx = ((acc / metresPerPx(state.lat, z)) * tilePx)
            drawCircle(
                threadRed.copy(alpha = 0.18f),
                radius = radiusPx.toFloat(),
                center = Offset(centreX, centreY)
            )
            drawCircle(
                threadRed,
                radius = radiusPx.toFloat(),
                center = Offset(centreX, centreY),
                style = Stroke(2.5f.dp(dpPx), pathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 12f)))
            )
            drawCircle(threadRed, radius = 5.dp(dpPx), center = Offset(centreX, centreY))
            drawCircle(Color.White, radius = 2.dp(dpPx), center = Offset(centreX, centreY))
        }
    }
}
