/*
 * Renders a location card: a street map centred on a coordinate with a heart pin over the centre,
 * plus a text row describing where the person is or was last seen. For each coordinate, MapCard
 * starts two background loads. mapImage builds the map by fetching OpenStreetMap tiles through
 * tile and stitching them onto one bitmap, kept in a small in-memory cache. placeName looks up a
 * short place label with the platform Geocoder. Both results start as null, so the card first
 * shows a plain background and generic text, then fills in as each load finishes.
 */
package com.peltara.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Geocoder
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.lang.Math.floorMod
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Real map: cached OpenStreetMap tiles drawn behind a pin ─────────────

private const val TILE = 256
/**
 * The stitched view is 2:1 (768×384 px), three tiles wide and one and a half tiles high.
 */
private const val VIEW_W = 768
private const val VIEW_H = 384
/**
 * At zoom 15 the world is 2^15 = 32768 tiles per side, or 8,388,608 pixels.
 */
private const val ZOOM = 15
/**
 * Holds up to four stitched maps, keyed by rounded coordinates and shared by every MapCard.
 */
private val maps = LruCache<String, Bitmap>(4)

/**
 * Returns null on any thrown error, such as a timeout or an HTTP error. BitmapFactory can also
 * return null for data it cannot decode, so callers must skip a null tile.
 */
fun tile(z: Int, x: Int, y: Int): Bitmap? = runCatching {
    val c = URL("https://tile.openstreetmap.org/$z/$x/$y.png").openConnection() as HttpURLConnection
    c.setRequestProperty("User-Agent", "LookOut/${BuildConfig.VERSION_NAME} (Android; private couples app)")
    c.connectTimeout = 10000; c.readTimeout = 10000
    try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
}.getOrNull()

/**
 * Projects the point to Web Mercator world pixels, fetches every tile the 768×384 window overlaps,
 * and draws each one offset so the point lands at the exact centre. For example, lat 0 and lng 0
 * give wx = wy = 4,194,304, so left = 4,193,920 and top = 4,194,112. That needs tile columns
 * 16382–16385 and rows 16383–16384, eight tiles, with the first drawn at x = -128.
 */
private suspend fun mapImage(lat: Double, lng: Double): Bitmap? = withContext(Dispatchers.IO) {
    // Rounding to four decimals lets nearby positions reuse one cached image.
    val key = "%.4f,%.4f".format(lat, lng)
    maps[key]?.let { return@withContext it }
    val n = 1 shl ZOOM
    val wx = (lng + 180.0) / 360.0 * n * TILE
    val lr = Math.toRadians(lat)
    val wy = (1.0 - ln(tan(lr) + 1.0 / cos(lr)) / PI) / 2.0 * n * TILE
    val left = wx - VIEW_W / 2; val top = wy - VIEW_H / 2
    val canvas = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_8888)
    val gc = Canvas(canvas)
    var got = 0
    for (tx in floor(left / TILE).toInt()..floor((left + VIEW_W - 1) / TILE).toInt()) {
        for (ty in floor(top / TILE).toInt()..floor((top + VIEW_H - 1) / TILE).toInt()) {
            // Rows beyond the poles are skipped. Columns wrap with floorMod, so tile column -1
            // becomes 32767 across the antimeridian.
            if (ty in 0 until n) tile(ZOOM, floorMod(tx, n), ty)?.let {
                gc.drawBitmap(it, (tx * TILE - left).toFloat(), (ty * TILE - top).toFloat(), null)
                got++
            }
        }
    }
    // If no tile loaded, nothing is cached, so the next composition for that key tries again. An
    // image with at least one tile is cached even if other tiles failed.
    if (got == 0) null else canvas.also { maps.put(key, it) }
}

/**
 * Builds a label from up to two parts: sub-locality or street, then locality or sub-admin area.
 * distinct drops a repeated part, and a blank label or any error yields null.
 */
private suspend fun placeName(ctx: Context, lat: Double, lng: Double): String? =
    withContext(Dispatchers.IO) {
        runCatching {
            Geocoder(ctx).getFromLocation(lat, lng, 1)?.firstOrNull()?.let { a ->
                listOfNotNull(a.subLocality ?: a.thoroughfare, a.locality ?: a.subAdminArea)
                    .distinct().joinToString(", ")
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

@Composable
fun MapCard(
    lat: Double, lng: Double, at: String?, since: String?, time: String?,
    onPlaces: () -> Unit, onOpenMaps: () -> Unit,
) {
    val ctx = LocalContext.current
    // Keying on lat and lng restarts both loads when the coordinate changes, resetting each value
    // to null first.
    val map by produceState<Bitmap?>(null, lat, lng) { value = mapImage(lat, lng) }
    val place by produceState<String?>(null, lat, lng) { value = placeName(ctx, lat, lng) }
    Column(Modifier.fillMaxWidth().raised().clickable(onClick = onPlaces)) {
        Box(
            Modifier.fillMaxWidth().height(170.dp).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.Crop trims the 2:1 bitmap evenly about its centre, so the coordinate
            // stays under the centred pin.
            map?.let {
                Image(
                    bitmap = it.asImageBitmap(), contentDescription = "Map",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            }
            Box(
                Modifier.size(38.dp).shadow(8.dp, CircleShape).clip(CircleShape)
                    .background(Color.White).border(3.dp, MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_heart), null, Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                "© OpenStreetMap",
                Modifier.align(Alignment.BottomEnd).background(Color.White.copy(alpha = 0.7f))
                    .padding(horizontal = 4.dp),
                color = Color.DarkGray, fontSize = 9.sp,
            )
        }
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocationOn, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // When a named place is given, the subtitle prefers "since", then the time, then
                // "now". Otherwise it shows the geocoded label, or a generic label until one
                // arrives.
                if (at != null) {
                    Text("At $at", style = MaterialTheme.typography.titleSmall)
                    Text(
                        since?.let { "since $it" } ?: time ?: "now",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        if (place == null) "Last seen here" else "Last seen near $place",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        time ?: "recently",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // This has its own click handler, separate from the whole card's onPlaces.
            Text(
                "Maps",
                Modifier.clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .clickable(onClick = onOpenMaps)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
