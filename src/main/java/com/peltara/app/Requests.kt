/*
 * Sends, shows and answers the requests one partner makes of the other; each request is a document
 * in the couple's requests collection. sendRequest writes a pending document with from, to, type
 * and a server timestamp. AskPartnerRow sends camera, calls or live asks and listens to my own
 * requests; the newest one that has left the pending state goes to Answer, which opens the sealed
 * photo or call list with the couple key. Inbox and notifyAsk cover the receiving side: pending
 * documents addressed to me become menu items and notifications. Both use the document id's
 * hashCode, so the inbox can cancel the notification.
 */
package com.peltara.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.CallLog.Calls
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What the partner's screen says after the asker's name, per request type. */
val ASK_TEXT = mapOf(
    "camera" to "asks for a photo from your camera",
    "calls" to "asks to see your recent calls",
    "live" to "asks to see your camera live",
)

/** A new pending request of [type] from [from] to [to]; returns its id. */
suspend fun sendRequest(code: String, from: String, to: String, type: String): String {
    // document() with no path makes a fresh auto id on the client, so the id is known before the
    // write and can be returned.
    val ref = requestsRef(code).document()
    // The server fills in "at". A local snapshot taken before the write lands can read it as null,
    // which AskPartnerRow ranks as the oldest.
    ref.set(
        mapOf("from" to from, "to" to to, "type" to type, "state" to "pending", "at" to FieldValue.serverTimestamp()),
    ).await()
    return ref.id
}

/** The last 30 calls, newest first: name, number, type, date, duration. */
fun readCalls(ctx: Context): List<Map<String, Any?>> {
    // The order of these columns fixes the indexes 0 to 4 read below.
    val cols = arrayOf(Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION)
    // A null cursor gives an empty list. Sorting by date descending means take(30) keeps the
    // newest calls.
    val c = ctx.contentResolver.query(Calls.CONTENT_URI, cols, null, null, "${Calls.DATE} DESC") ?: return emptyList()
    // The sequence is lazy, so toList must run inside use while the cursor is still open.
    return c.use {
        // generateSequence ends at the first null, which comes when moveToNext runs past the last
        // row. take(30) stops reading after 30 rows.
        generateSequence {
            if (!c.moveToNext()) null
            else mapOf("name" to c.getString(0), "number" to c.getString(1), "type" to c.getInt(2), "date" to c.getLong(3), "duration" to c.getLong(4))
        }.take(30).toList()
    }
}

/** Buttons that ask the partner for a photo, the call log or a live view, and the answers that came back. */
@Composable
fun AskPartnerRow(code: String, user: FirebaseUser, partnerUid: String, partnerName: String) {
    // Used by the live branch to start LiveActivity from the click.
    val ctx = LocalContext.current
    val runner = rememberRunner()
    val answered = remember { mutableStateOf<DocumentSnapshot?>(null) }
    // Keyed on code and uid, so a different couple or user gets a new listener.
    DisposableEffect(code, user.uid) {
        // Only my camera and calls requests that are no longer pending count; live is left out.
        // The one with the newest "at" wins, and a missing time ranks as the epoch. A null
        // snapshot clears the answer.
        ListenerDisposable(
            requestsRef(code).whereEqualTo("from", user.uid).addSnapshotListener { snap, _ ->
                answered.value = snap?.documents.orEmpty()
                    .filter { it.getString("type") in listOf("camera", "calls") && it.getString("state") != "pending" }
                    .maxByOrNull { it.getTimestamp("at") ?: Timestamp(0, 0) }
            },
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each Triple is split into the request type, its icon and the button label.
            for ((type, icon, label) in listOf(Triple("camera", LineIcon.Camera, "Photo"), Triple("calls", LineIcon.Calls, "Calls"), Triple("live", LineIcon.Live, "Live"))) {
                OutlinedButton(
                    {
                        // While any send runs, runner.busy disables all three buttons. A failure
                        // shows through ErrorText below.
                        runner.go {
                            // LiveActivity gets the new request's id, so the asker's screen
                            // follows that one request.
                            val id = sendRequest(code, user.uid, partnerUid, type)
                            // The asker watches straight away; LiveActivity waits for the partner's answer.
                            if (type == "live") ctx.startActivity(liveIntent(ctx, code, id, partnerName, false))
                        }
                    },
                    Modifier.weight(1f), enabled = !runner.busy, contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    LineIcon(icon, MaterialTheme.colorScheme.primary, Modifier.size(20.dp))
                    Text(label, Modifier.padding(start = 6.dp))
                }
            }
        }
        runner.ErrorText()
        // Nothing shows until at least one answered request exists.
        answered.value?.let { Answer(code, it, partnerName) }
    }
}

/** The partner's answer to one of my requests: the photo, the calls, or that they declined. */
@Composable
private fun Answer(code: String, doc: DocumentSnapshot, partnerName: String) {
    // A declined request shows only this line; every other non-pending state goes on to open a
    // blob.
    if (doc.getString("state") == "declined") return Text("$partnerName said not now")
    val ctx = LocalContext.current
    // The sealed blob opens off the main thread; null while it opens or when it can't.
    val opened by produceState<Any?>(null, doc.id) {
        // runCatching turns any failure, such as a missing key, a missing blob or bad JSON, into
        // null, and then nothing is drawn.
        value = runCatching {
            // The key is fetched before switching to Default; only the decrypting and decoding run
            // there.
            val key = requireCoupleKey(ctx, code, partnerName)
            withContext(Dispatchers.Default) {
                // A photo wins when present. unpack's second value is the payload, and a bitmap
                // that fails to decode returns null.
                doc.getBlob("photo")?.let { return@withContext decodeBlob(unpack(key.open(it.toBytes())).second, 1600)?.asImageBitmap() }
                // With no photo, the calls blob is required: the `!!` throws, and runCatching
                // turns that into null.
                val calls = JSONArray(String(unpack(key.open(doc.getBlob("calls")!!.toBytes())).second))
                (0 until calls.length()).map { callLine(calls.getJSONObject(it)) }
            }
        }.getOrNull()
    }
    // Anything other than a bitmap or a list, including null while opening, draws nothing.
    when (val v = opened) {
        is ImageBitmap -> Image(v, "Photo from $partnerName", Modifier.fillMaxWidth().clip(CardShape), contentScale = ContentScale.FillWidth)
        is List<*> -> Column {
            SectionLabel("$partnerName's recent calls")
            v.forEach { Text(it as String, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** One call as "name · number · time"; calls from numbers not in contacts have no name. */
private fun callLine(c: JSONObject): String {
    // The time uses the device locale's short date and time style.
    val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(c.getLong("date")))
    // optString would give the text "null" for a JSON null, so isNull is checked first. For
    // example, name null, number "12345" becomes "12345 · <time>".
    return listOfNotNull(c.optString("name").takeUnless { c.isNull("name") || it.isEmpty() }, c.optString("number"), time).joinToString(" · ")
}

/** The inbox icon with its badge; opens the list of what waits for me. */
@Composable
fun Inbox(code: String, user: FirebaseUser, partnerName: String) {
    val ctx = LocalContext.current
    // Holds the pending requests addressed to me.
    val waiting = remember { mutableStateOf(emptyList<DocumentSnapshot>()) }
    val open = remember { mutableStateOf(false) }
    // Keyed on code and uid like AskPartnerRow's listener.
    DisposableEffect(code, user.uid) {
        // Only pending requests to me that are camera, calls, live or answer reach the list. Other
        // types, such as the ping from pingPartnerIfStale, are dropped.
        ListenerDisposable(
            requestsRef(code).whereEqualTo("to", user.uid).whereEqualTo("state", "pending").addSnapshotListener { snap, _ ->
                waiting.value = snap?.documents.orEmpty().filter { it.getString("type") in listOf("camera", "calls", "live", "answer") }
            },
        )
    }
    // The count drives both the badge and the empty-menu row.
    val count = waiting.value.size
    Box {
        IconButton({ open.value = true }) {
            BadgedBox({ with(InboxBadge(count)) { invoke() } }) { InboxIconContent(count)() }
        }
        DropdownMenu(open.value, { open.value = false }) {
            // An empty list gets a single item that only closes the menu.
            if (count == 0) DropdownMenuItem({ Text("Nothing waiting") }, { open.value = false })
            for (doc in waiting.value) {
                // The `!!` cannot fail here, because the filter above kept only documents with a
                // listed type.
                val type = doc.getString("type")!!
                DropdownMenuItem(
                    { Text(askTitle(type, partnerName)) },
                    {
                        // The menu closes before either branch runs.
                        open.value = false
                        // An answer is seen once tapped, and its notification goes; the answer itself shows in the Us list.
                        if (type == "answer") {
                            // Moving the request out of pending drops it from the listener's
                            // query, so it leaves the list and the badge.
                            doc.reference.update("state", "accepted")
                            // This uses the same id notifyAsk posted with.
                            ctx.getSystemService(NotificationManager::class.java).cancel(doc.id.hashCode())
                        } else ctx.startActivity(askIntent(ctx, code, doc.id, type, partnerName))
                    },
                )
            }
        }
    }
}

/**
 * An answer gets its own wording; every other type puts its ASK_TEXT phrase after the name.
 */
private fun askTitle(type: String, partnerName: String) =
    if (type == "answer") "$partnerName answered your request" else "$partnerName ${ASK_TEXT[type]}"

/** RequestActivity for the pending [type] request [id]. */
private fun askIntent(ctx: Context, code: String, id: String, type: String, fromName: String) =
    Intent(ctx, RequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("code", code).putExtra("id", id).putExtra("type", type).putExtra("fromName", fromName)

/** A pending camera, calls, live or answer request to me arrived: tell the user. */
fun notifyAsk(ctx: Context, code: String, doc: DocumentSnapshot, partnerName: String) {
    // A document with no type raises no notification.
    val type = doc.getString("type") ?: return
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // Creating a channel that already exists does nothing, so calling this for every request is
    // fine.
    nm.createNotificationChannel(NotificationChannel("requests", "Requests from your partner", NotificationManager.IMPORTANCE_HIGH))
    // An ask opens RequestActivity, which cancels this notification by id.hashCode() once answered.
    val open = if (type == "answer") momentsIntent(ctx) else PendingIntent.getActivity(
        ctx, doc.id.hashCode(), askIntent(ctx, code, doc.id, type, partnerName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Re-notifying with the same id replaces the old notification instead of stacking a second
    // one. setAutoCancel removes it on tap.
    nm.notify(
        doc.id.hashCode(),
        Notification.Builder(ctx, "requests")
            .setSmallIcon(R.drawable.ic_heart)
            .setContentTitle(askTitle(type, partnerName))
            .setContentText(if (type == "answer") "Tap to see it" else "Tap to allow or decline")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build(),
    )
}
