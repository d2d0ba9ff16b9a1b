package com.peltara.app

import android.content.Context
import androidx.compose.runtime.Composable
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

/** What the partner's screen says after the asker's name, per request type. */
val ASK_TEXT = mapOf(
    "camera" to "asks for a photo from your camera",
    "calls" to "asks to see your recent calls",
    "live" to "asks to see your camera live",
)

/** A new pending request of [type] from [from] to [to]; returns its id. */
suspend fun sendRequest(code: String, from: String, to: String, type: String): String {
    val ref = requestsRef(code).document()
    ref.set(
        mapOf("from" to from, "to" to to, "type" to type, "state" to "pending", "at" to FieldValue.serverTimestamp()),
    ).await()
    return ref.id
}

/** The last 30 calls: name, number, type, date, duration. */
fun readCalls(ctx: Context): List<Map<String, Any?>> = TODO()

/** Buttons that ask the partner for a photo, the call log or a live view, and the answers that came back. */
@Composable
fun AskPartnerRow(code: String, user: FirebaseUser, partnerUid: String, partnerName: String): Unit = TODO()

/** The inbox icon with its badge; opens the list of what waits for me. */
@Composable
fun Inbox(code: String, user: FirebaseUser, partnerName: String): Unit = TODO()

/** A pending camera, calls, live or answer request to me arrived: tell the user. */
fun notifyAsk(ctx: Context, code: String, doc: DocumentSnapshot, partnerName: String): Unit = TODO()
