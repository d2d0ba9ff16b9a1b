/*
 * Handles moments: photos and doodles that a couple exchange through a Firestore "moments"
 * collection, sealed with the couple key and kept unsealed on the device in Vault. Sending writes
 * a sealed document whose `got` list holds the sender, stores the packed bytes locally and then
 * calls sendRequest. syncMoments copies other people's documents into Vault and then marks or
 * deletes them. The feed, the viewer, saving to the gallery and the home-screen widget all read
 * bitmaps through momentBitmap, which caches them in thumbs; rotateMoment rewrites Vault and
 * empties that cache.
 */
package com.peltara.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.DateUtils
import android.util.LruCache
import android.widget.RemoteViews
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each syncMoments call runs under this lock, so overlapping calls wait instead of two runs both
 * passing the Vault.has check for the same document and storing and counting it twice.
 */
private val syncLock = Mutex()

/**
 * Used both as the widget bitmap's max side and as the placeholder's size; the heart bounds in
 * placeholder are fixed numbers and do not scale with it.
 */
private const val WIDGET_SIDE = 480

fun momentsRef(code: String) = coupleRef(code).collection("moments")

/** Decoded bitmaps keyed by "id@maxSide", bounded by their size in bytes. */
internal val thumbs = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}

/**
 * Evicts every entry, not one moment's; rotateMoment is the caller here.
 */
private fun thumbsClear() = thumbs.evictAll()

// region sharing a doodle

fun strokesToBytes(strokes: List<DoodleStroke>): ByteArray {
    // Each stroke becomes the JSON object built from its toMap(), and the array text is encoded as
    // UTF-8.
    val arr = JSONArray(strokes.map { s -> JSONObject(s.toMap()) })
    return arr.toString().toByteArray()
}

/**
 * Reads the layout strokesToBytes writes: "c" colour, "w" width and "p" as flat x,y pairs; an odd
 * trailing number is dropped (5 numbers give 2 points), and any parse error yields an empty list
 * rather than a partial one.
 */
fun strokesFromBytes(b: ByteArray): List<DoodleStroke> = runCatching {
    val arr = JSONArray(String(b))
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val p = o.getJSONArray("p")
        DoodleStroke(
            color = o.getLong("c").toInt(),
            width = o.getDouble("w").toFloat(),
            points = (0 until p.length() / 2).map { Offset(p.getDouble(2 * it).toFloat(), p.getDouble(2 * it + 1).toFloat()) },
        )
    }
}.getOrElse { emptyList() }

// endregion

// region sending

private suspend fun sendMoment(
    ctx: Context, code: String, uid: String, partnerUid: String, partnerName: String,
    kind: String, packed: ByteArray,
) {
    // The key is fetched before anything is written, so if this call throws, no document, vault
    // entry or request is created.
    val key = requireCoupleKey(ctx, code, partnerName)
    // document() picks the id on the client, so the Firestore document and the local vault entry
    // share it.
    val ref = momentsRef(code).document()
    // The sender is already in `got`, so the sender's own sync skips this document; "kid" lets the
    // receiver check that it holds the matching key before opening "data".
    ref.set(mapOf(
        "from" to uid, "kind" to kind, "at" to FieldValue.serverTimestamp(),
        "kid" to key.kid, "data" to Blob.fromBytes(key.seal(packed)),
        "got" to listOf(uid),
    )).await()
    // The server timestamp isn't known yet, so the local copy uses the device clock.
    Vault.put(ctx, Moment(ref.id, true, kind, System.currentTimeMillis()), packed)
    // Runs only after both writes succeed; a failed set (await throws) stops here with nothing
    // stored locally.
    sendRequest(code, uid, partnerUid, "moment")
}

suspend fun sendPhotoMoment(
    ctx: Context, code: String, uid: String, partnerUid: String, partnerName: String, uri: Uri,
) {
    // Loading, scaling and packing run on the Default dispatcher rather than the caller's thread.
    val packed = withContext(Dispatchers.Default) { packImage(loadScaled(ctx, uri)) }
    sendMoment(ctx, code, uid, partnerUid, partnerName, "photo", packed)
}

/**
 * The "doodle" kind is what later makes momentBitmap render strokes instead of decoding an image.
 */
suspend fun sendDoodleMoment(
    ctx: Context, code: String, uid: String, partnerUid: String, partnerName: String,
    strokes: List<DoodleStroke>,
) = sendMoment(ctx, code, uid, partnerUid, partnerName, "doodle", packData(strokesToBytes(strokes)))

// endregion

// region receiving

/**
 * Pull the couple's pending moments into the vault and retire them.
 *
 * A moment is deleted once every member of the couple is in its `got` list;
 * otherwise we add ourselves to `got`. A sealed moment is skipped entirely while
 * no couple key is held here.
 *
 * @return how many *new* moments arrived (echoes of our own writes don't count)
 */
suspend fun syncMoments(ctx: Context, code: String): Int = syncLock.withLock {
    // With no signed-in user nothing is read or changed and 0 is returned.
    val me = FirebaseAuth.getInstance().uid ?: return 0
    val couple = coupleRef(code).get().await()
    // Non-string entries are dropped; if the field is missing the list is empty, and containsAll
    // on an empty list is true, so each collected document is then deleted.
    val members = (couple.get("members") as? List<*>)?.filterIsInstance<String>().orEmpty()
    val coupleKey = coupleKey(ctx, code)
    var received = 0
    // All documents are read in one query and handled one by one; a failure on one does not stop
    // the others once its vault entry is written.
    for (doc in momentsRef(code).get().await().documents) {
        // A missing or malformed `got` counts as nobody having collected it.
        val got = doc.get("got") as? List<*> ?: emptyList<Any>()
        if (me in got) continue // already collected this one
        val encrypted = doc.getBlob("data")?.toBytes()
        // Sealed, but no couple key here to open it: leave it alone.
        if (encrypted != null && coupleKey == null) continue
        // A document already in the vault (say, a previous sync stored it but the update failed)
        // is not decoded or counted again, but still goes on to be marked or deleted.
        if (!Vault.has(ctx, doc.id)) {
            val packed = when {
                // A kid mismatch or a failed open yields null: nothing is written to the vault, and
                // the document is left for a later sync.
                encrypted != null ->
                    if (doc.getString("kid") == coupleKey?.kid) runCatching { coupleKey!!.open(encrypted) }.getOrNull()
                    else null // sealed with a couple key we don't have
                // An unsealed document with an image blob gets the PACK_JPEG byte in front of its
                // bytes; one with neither blob has its strokes read from the document and packed
                // as doodle data.
                doc.getBlob("image") != null -> byteArrayOf(PACK_JPEG) + doc.getBlob("image")!!.toBytes()
                else -> packData(strokesToBytes(readStrokes(doc)))
            }
            if (packed != null) {
                // ESTIMATE gives a local estimate while a server timestamp is still pending; a
                // missing value falls back to now.
                val at = doc.getTimestamp("at", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    ?.toDate()?.time ?: System.currentTimeMillis()
                // A missing kind is treated as a photo, so momentBitmap decodes it as an image.
                val kind = doc.getString("kind") ?: "photo"
                Vault.put(ctx, Moment(doc.id, doc.getString("from") == me, kind, at), packed)
                // Only documents written by someone else count towards the return value.
                if (doc.getString("from") != me) received++
            } else continue
        }
        // Errors here are swallowed; the document stays and is met again next sync, where
        // Vault.has keeps it from being stored or counted twice. With members [A, B], got [A] and
        // me B, {A, B} covers everyone and the document is deleted; with a third member it is only
        // marked.
        runCatching {
            val allIn = (got + me).toSet().containsAll(members)
            if (allIn) doc.reference.delete().await()
            else doc.reference.update("got", FieldValue.arrayUnion(me)).await()
        }
    }
    received
}

// endregion

// region viewing

fun momentBitmap(ctx: Context, m: Moment, maxSide: Int): Bitmap? {
    // Served from the cache when this moment was already built at this same side, e.g. key
    // "abc@900".
    thumbs.get(m.id + "@" + maxSide)?.let { return it }
    val packed = Vault.read(ctx, m.id) ?: return null
    // The first part of the unpacked pair is ignored; the Moment's kind chooses how the data is
    // turned into a bitmap.
    val (_, data) = unpack(packed)
    // Doodles are rendered with (maxSide * 0.75).toInt() and maxSide, e.g. 675 and 900 for a side
    // of 900; a null result is not cached, so a later call tries again.
    val bmp = when (m.kind) {
        "doodle" -> render((maxSide * 0.75f).toInt(), maxSide, null, strokesFromBytes(data))
        else -> decodeBlob(data, maxSide)
    } ?: return null
    thumbs.put(m.id + "@" + maxSide, bmp)
    return bmp
}

/** Save the moment as a JPEG under Pictures/LookOut through MediaStore. */
suspend fun saveToGallery(ctx: Context, m: Moment): Boolean = withContext(Dispatchers.IO) {
    // Throws IllegalStateException below API 29, since RELATIVE_PATH in MediaStore needs Android
    // 10.
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Saving to the gallery needs Android 10 or newer" }
    // The 2400-side bitmap goes into thumbs like any other size.
    val bmp = momentBitmap(ctx, m, 2400) ?: error("Couldn't open this moment")
    val values = ContentValues().apply {
        // The file name uses the moment's time in milliseconds.
        put(MediaStore.Images.Media.DISPLAY_NAME, "LookOut_${m.at}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/LookOut")
    }
    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("Couldn't save")
    // The value of compress is the function's Boolean result; MomentViewer shows "Saved" only when
    // it is true.
    ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
}

/** Rotate a saved photo 90° clockwise and write it back into the vault. */
suspend fun rotateMoment(ctx: Context, m: Moment) = withContext(Dispatchers.Default) {
    // A moment missing from the vault, or one that won't decode, is left untouched without an
    // error.
    val packed = Vault.read(ctx, m.id) ?: return@withContext
    val bmp = decodeBlob(unpack(packed).second, 1600) ?: return@withContext
    // The rotation swaps width and height, e.g. 1200×1600 becomes 1600×1200; the final true asks
    // for filtering while transforming.
    val turned = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
        Matrix().apply { postRotate(90f) }, true)
    // This clears every moment's cached bitmaps, not only this one's, before the feed hears of the
    // turned copy, so it decodes that instead of the old orientation.
    thumbsClear()
    // A new Moment with the same fields, so the feed's images restart on it.
    Vault.put(ctx, Moment(m.id, m.mine, m.kind, m.at), packImage(turned))
}

fun removeMoment(ctx: Context, code: String, m: Moment) {
    // The local copy goes first; the Firestore delete is not awaited, so its failure goes
    // unnoticed here.
    Vault.remove(ctx, m.id)
    momentsRef(code).document(m.id).delete()
}

/**
 * "Yesterday" works by adding one day: a time from yesterday then falls within today. Older times
 * get an abbreviated weekday and date.
 */
private fun dayLabel(ctx: Context, ms: Long): String = when {
    DateUtils.isToday(ms) -> "Today"
    DateUtils.isToday(ms + DateUtils.DAY_IN_MILLIS) -> "Yesterday"
    else -> DateUtils.formatDateTime(
        ctx, ms,
        DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL,
    )
}

fun LazyListScope.momentsFeed(
    ctx: Context, moments: List<Moment>, partnerName: String, onView: (Moment) -> Unit,
) {
    // Moments with a day heading wherever the day changes
    val rows = buildList<Any> {
        // A heading is added only when the label differs from the previous moment's, so headings
        // follow the order of the list as given.
        var lastDay: String? = null
        for (moment in moments) {
            val day = dayLabel(ctx, moment.at)
            if (day != lastDay) {
                add(day)
                lastDay = day
            }
            add(moment)
        }
    }
    // Heading keys get a "day-" prefix, keeping them apart from moment ids.
    items(rows, key = { if (it is Moment) it.id else "day-$it" }) { row ->
        when (row) {
            is String -> Text(
                row,
                Modifier.fillMaxWidth().padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
            is Moment -> MomentItem(row, partnerName, remember(onView, row) { { onView(row) } })
        }
    }
}

@Composable
private fun MomentItem(moment: Moment, partnerName: String, onView: () -> Unit) {
    // Only the time of day; the date comes from the heading above.
    val time = DateUtils.formatDateTime(LocalContext.current, moment.at, DateUtils.FORMAT_SHOW_TIME)
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (moment.mine) Alignment.End else Alignment.Start,
    ) {
        // The user's own moments take 70% of the width and sit at the end; the partner's take the
        // full width.
        MomentImage(
            moment, 900,
            Modifier.fillMaxWidth(if (moment.mine) 0.7f else 1f)
                .pointerInput(moment.id) { detectTapGestures { onView() } },
        )
        Text(
            (if (moment.mine) "You \u00b7 " else "$partnerName \u00b7 ") + time,
            Modifier.padding(6.dp, 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun MomentImage(moment: Moment, maxSide: Int, modifier: Modifier, exact: Boolean = false) {
    val ctx = LocalContext.current
    // Decoding runs on IO and restarts whenever the Moment or maxSide changes; until then the
    // value is null.
    val bmp by produceState<Bitmap?>(null, moment, maxSide) {
        value = withContext(Dispatchers.IO) { momentBitmap(ctx, moment, maxSide) }
    }
    val shape = RoundedCornerShape(22.dp)
    val bitmap = bmp
    // While the bitmap is loading, or if it cannot be built, a 3:4 raised box holds the space.
    if (bitmap == null) {
        Box(modifier.aspectRatio(0.75f).raised(MaterialTheme.colorScheme.surfaceVariant, shape, 4))
    } else {
        // Width over height, e.g. 900×1600 gives 0.5625; maxOf raises that to 0.75 and Crop trims
        // the rest, while exact keeps 0.5625.
        val ratio = bitmap.width.toFloat() / bitmap.height
        Image(
            bitmap.asImageBitmap(),
            if (moment.kind == "doodle") "Doodle" else "Photo",
            // Unless the exact shape is asked for, tall images are cropped to 3:4
            modifier.raised(shape = shape, elevation = 8)
                .aspectRatio(if (exact) ratio else maxOf(ratio, 0.75f)),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
fun MomentViewer(code: String, m: Moment, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val run = rememberRunner()
    // Once set, "Saved" stays and the button remains disabled for as long as the dialog is shown.
    var saved by remember { mutableStateOf(false) }
    Dialog(onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            MomentImage(m, 1600, Modifier.fillMaxWidth(), true)
            Row(
                Modifier.fillMaxWidth().raised().padding(8.dp, 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton({
                    // Removes both copies straight away and closes the dialog.
                    removeMoment(ctx, code, m)
                    onClose()
                }) { Text("Delete") }
                // Rotate is offered only for photos, since rotateMoment decodes the stored data as
                // an image.
                if (m.kind == "photo") {
                    TextButton({
                        run.go { rotateMoment(ctx, m) }
                        onClose()
                    }) { Text("Rotate") }
                }
                // Disabled while the runner is busy or after a successful save.
                OutlinedButton(
                    { run.go { if (saveToGallery(ctx, m)) saved = true } },
                    enabled = !run.busy && !saved,
                ) { Text(if (saved) "Saved" else "Save") }
            }
            run.ErrorText()
        }
    }
}

// endregion

// region notification & widget

fun momentsIntent(ctx: Context): PendingIntent = PendingIntent.getActivity(
    ctx, 7, Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)

/**
 * Creating an existing channel again does not duplicate it, and the fixed id 3 makes each new
 * moment replace the previous notification.
 */
fun showMomentNotification(ctx: Context, fromName: String) {
    val manager = ctx.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
        NotificationChannel("moments", "Moments from your partner", NotificationManager.IMPORTANCE_DEFAULT)
    )
    manager.notify(
        3,
        Notification.Builder(ctx, "moments")
            .setSmallIcon(R.drawable.ic_heart)
            .setContentTitle("$fromName sent you a moment")
            .setContentText("Tap to see it")
            .setContentIntent(momentsIntent(ctx))
            .setAutoCancel(true)
            .build(),
    )
}

/** Show the partner's latest moment on every home-screen widget. */
suspend fun updateMomentWidget(ctx: Context) {
    val manager = AppWidgetManager.getInstance(ctx)
    val ids = manager.getAppWidgetIds(ComponentName(ctx, MomentWidget::class.java))
    // Without any placed widget the function returns before any Firestore read.
    if (ids.isEmpty()) return
    var caption = "Moments from your partner show up here"
    var bitmap: Bitmap? = null
    val uid = FirebaseAuth.getInstance().uid
    // Without a user or a coupleId the widget keeps the default caption and the placeholder.
    val coupleId = uid?.let { userRef(it).get().await().getString("coupleId") }
    if (uid != null && coupleId != null) {
        val couple = coupleRef(coupleId).get().await()
        // The partner is the first member whose id differs from the current user's.
        val partnerUid = (couple.get("members") as? List<*>)?.firstOrNull { it != uid } as? String
        val name = (couple.get("names") as? Map<*, *>)?.get(partnerUid) as? String ?: "Your partner"
        // Takes the vault list's current value without waiting, and uses its first entry not sent
        // by this user.
        val latest = Vault.flow(ctx).value.orEmpty().firstOrNull { !it.mine }
        if (latest == null) {
            caption = "Nothing from $name yet"
        } else {
            caption = "$name \u00b7 " +
                DateUtils.getRelativeTimeSpanString(minOf(latest.at, System.currentTimeMillis()))
            bitmap = withContext(Dispatchers.Default) { momentBitmap(ctx, latest, WIDGET_SIDE) }
        }
    }
    val views = RemoteViews(ctx.packageName, R.layout.widget_moment)
    // The placeholder stands in when there is no moment yet or its bitmap couldn't be built.
    views.setImageViewBitmap(R.id.widget_image, bitmap ?: placeholder(ctx))
    views.setTextViewText(R.id.widget_caption, caption)
    views.setOnClickPendingIntent(R.id.widget_root, momentsIntent(ctx))
    // Every widget gets the same views in one call.
    manager.updateAppWidget(ids, views)
}

private fun placeholder(ctx: Context): Bitmap {
    // A 480×480 dark square with the heart drawn in a 240×240 box, 120 in from each side and 90
    // from the top, leaving 150 below it.
    val bmp = Bitmap.createBitmap(WIDGET_SIDE, WIDGET_SIDE, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(0xFF1E1A1C.toInt())
    ctx.getDrawable(R.drawable.ic_heart)?.let {
        it.setBounds(120, 90, 360, 330)
        it.setTint(0xFFFF5C8A.toInt())
        it.draw(canvas)
    }
    return bmp
}

// endregion
