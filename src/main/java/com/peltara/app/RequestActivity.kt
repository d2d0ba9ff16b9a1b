/*
 * Shows one incoming request, taken from the intent's "type", "code", "id" and "fromName" extras,
 * and lets the user decline it or allow it once. Allowing goes through answer. Answer builds the
 * result fields, writes them to the request document together with state "accepted", tells the
 * asker, runs an optional follow-up, then clears the notification and closes. Photo and call-log
 * results are sealed with the key from requireCoupleKey before upload. Live requests add no fields
 * and open the live screen afterwards. The Compose state busy and error switches between buttons,
 * spinner and message; code and id must be set in onCreate before any handler runs.
 */
package com.peltara.app

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the partner sees when access is requested.
 * Allowing shares the requested data, sealed with the couple key before it
 * leaves the phone; declining only updates the request.
 */
class RequestActivity : ComponentActivity() {

    /**
     * Set in onCreate and used for every request reference; if either extra is missing the
     * activity finishes before they are read.
     */
    private lateinit var code: String
    private lateinit var id: String
    /**
     * Shown in the texts and passed to requireCoupleKey; it keeps this default when the intent has
     * no "fromName".
     */
    private var from = "Your partner"
    /**
     * While true the spinner replaces both buttons, so no second answer or decline can start.
     */
    private var busy by mutableStateOf(false)
    /**
     * Shown under the buttons; answer clears it when it starts, and it stays on screen until then.
     */
    private var error: String? by mutableStateOf(null)

    // Photos are captured into our own cache, then scaled, sealed and sent.
    private val shot: File by lazy {
        // The file name is fixed, so each capture overwrites the last one; mkdirs makes the folder
        // exist before the camera app writes into it.
        File(cacheDir, "shots/request.jpg").apply { parentFile?.mkdirs() }
    }
    private val shotUri by lazy {
        // This content URI is what the camera app receives, letting it write into the activity's
        // cache file.
        FileProvider.getUriForFile(this, "$packageName.files", shot)
    }
    /**
     * ok is true only when the camera saved a picture; on cancel nothing is sent and the buttons
     * stay available.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) answer {
            val key = requireCoupleKey(this, code, from)
            // Loading, scaling, packing and sealing run on the Default dispatcher, off the main
            // thread.
            val sealed = withContext(Dispatchers.Default) { key.seal(packImage(loadScaled(this@RequestActivity, shotUri))) }
            // The plain photo is deleted as soon as it is sealed, before the upload starts.
            shot.delete()
            mapOf("photo" to Blob.fromBytes(sealed))
        }
    }
    /**
     * After a grant the camera opens at once; a denial only shows the error and leaves the request
     * unanswered.
     */
    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto.launch(shotUri) else error = "Camera permission is needed to take the photo."
    }
    /**
     * Same flow as the camera: a grant answers straight away, a denial only sets the error.
     */
    private val askCallLog = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) answer { sealedCalls() } else error = "Call log permission is needed to share it."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() returns Unit, so return finish() closes the screen and leaves onCreate without
        // setting any content.
        code = intent.getStringExtra("code") ?: return finish()
        id = intent.getStringExtra("id") ?: return finish()
        val type = intent.getStringExtra("type") ?: return finish()
        from = intent.getStringExtra("fromName") ?: "Your partner"

        setContent {
            LookOutTheme {
                Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Any type other than "camera" or "live" gets the default icon, the same
                        // fallback the texts and the Allow button use.
                        Text(mapOf("camera" to "\uD83D\uDCF7", "live" to "\uD83C\uDFA5")[type] ?: "\uD83D\uDCDE", fontSize = 56.sp)
                        Text(
                            "$from ${ASK_TEXT[type]}",
                            style = MaterialTheme.typography.headlineSmall,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            when (type) {
                                "camera" -> "Your camera opens and you take the photo. Nothing is captured without you."
                                "live" -> "$from sees your camera live, without sharing theirs. No sound. You see what they see, and it stops the moment you tap Stop or leave the screen."
                                else -> "Shares your last 30 calls (names, numbers, times) with $from only."
                            },
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (busy) {
                            CircularProgressIndicator()
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                OutlinedButton(onClick = { respond("declined") }) { Text("Decline") }
                                // The permission is checked on every tap, so if it has been
                                // revoked the user is asked again instead of failing.
                                Button(onClick = {
                                    when (type) {
                                        "camera" ->
                                            if (hasPermission(this@RequestActivity, Manifest.permission.CAMERA)) takePhoto.launch(shotUri)
                                            else askCamera.launch(Manifest.permission.CAMERA)
                                        // Live view uploads nothing; accepting opens the live session.
                                        "live" -> answer(then = { startActivity(liveIntent(this@RequestActivity, code, id, from, true)) }) { emptyMap() }
                                        else ->
                                            if (hasPermission(this@RequestActivity, Manifest.permission.READ_CALL_LOG)) answer { sealedCalls() }
                                            else askCallLog.launch(Manifest.permission.READ_CALL_LOG)
                                    }
                                }) { Text("Allow once") }
                            }
                        }
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
                    }
                }
            }
        }
    }

    /** Read calls, seal them with the couple key, ready to attach as one blob. */
    private suspend fun sealedCalls(): Map<String, Any> {
        // The key is fetched first, so a failure there stops before any calls are read.
        val key = requireCoupleKey(this, code, from)
        // Each entry from readCalls becomes a JSONObject, and the list becomes one JSON array
        // string.
        val json = JSONArray(readCalls(this).map { JSONObject(it) }).toString()
        // The whole list is packed, sealed and stored as a single Blob under "calls".
        return mapOf("calls" to Blob.fromBytes(key.seal(packData(json.toByteArray()))))
    }

    /** Attach the (sealed) result and mark the request accepted. */
    private fun answer(then: () -> Unit = {}, result: suspend () -> Map<String, Any>) {
        // lifecycleScope cancels this coroutine if the activity is destroyed mid-upload.
        lifecycleScope.launch {
            busy = true; error = null
            try {
                val ref = requestRef(code, id)
                // result() runs before the write, so if it throws nothing is updated. Its fields
                // and "state" go in one update. For a photo the update is {"photo": Blob, "state":
                // "accepted"}. In a Kotlin map plus, the right-hand map wins on a duplicate key,
                // so the state is always "accepted".
                ref.update(result() + mapOf("state" to "accepted")).await()
                // tellAsker returns a Result that is ignored here, so a failed notice never stops
                // the screen from closing.
                tellAsker()
                // This runs only after the update succeeded; for live it starts the live screen
                // before done finishes this one.
                then()
                done()
            } catch (e: Exception) {
                // Any failure keeps the screen open with the message. If it happened after the
                // update, the request is already accepted.
                error = e.message ?: "Couldn't send"
            } finally {
                // Restores the buttons after a failure so the user can try again.
                busy = false
            }
        }
    }

    /**
     * Tell the asker their request has been answered. Best-effort, and
     * skipped for live requests.
     */
    private suspend fun tellAsker(): Result<Unit> = runCatching {
        // Reads the request again to learn its type and who asked.
        val snap = requestRef(code, id).get().await()
        // With no signed-in user the notice is skipped without an error.
        val me = FirebaseAuth.getInstance().uid ?: return@runCatching
        if (snap.getString("type") == "live") return@runCatching
        val fromId = snap.getString("from") ?: return@runCatching
        sendRequest(code, me, fromId, "answer")
    }

    /** Set the request's state, tell the asker, and close. */
    private fun respond(state: String) {
        // The update is not awaited; the screen closes once the asker is told, whatever the result.
        // Until then the spinner stands in for the buttons, so a second tap can't tell twice.
        requestRef(code, id).update("state", state)
        lifecycleScope.launch { busy = true; tellAsker(); done() }
    }

    private fun done() {
        // Cancels the notification whose id is the hash code of the request id, then closes the
        // screen.
        getSystemService(NotificationManager::class.java).cancel(id.hashCode())
        finish()
    }
}
