package com.peltara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

/** The live snapshot of [ref]; null until the first one arrives. */
@Composable
fun rememberDoc(ref: DocumentReference): State<DocumentSnapshot?> {
    val doc = remember(ref.path) { mutableStateOf<DocumentSnapshot?>(null) }
    DisposableEffect(ref.path) {
        ListenerDisposable(ref.addSnapshotListener { snap, _ -> if (snap != null) doc.value = snap })
    }
    return doc
}

/** Sign-in, then pairing, then setup, then Home; the update check runs over all of them. */
@Composable
fun App() {
    var user by remember { mutableStateOf(getAuth().currentUser) }
    DisposableEffect(Unit) {
        val listener = FirebaseAuth.AuthStateListener { user = it.currentUser }
        getAuth().addAuthStateListener(listener)
        AuthListenerDisposable(listener)
    }
    Backdrop {
        BackdropContent {
            val u = user
            if (u == null) AuthScreen() else key(u.uid) { SignedIn(u) }
        }
    }
    UpdateWatcher()
}

@Composable
private fun Page(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

@Composable
private fun AuthScreen() {
    val runner = rememberRunner()
    val signUp = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    Page {
        Text("LookOut", style = MaterialTheme.typography.displaySmall)
        if (signUp.value) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Your name") })
        }
        OutlinedTextField(
            email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        GlowButton({ runner.go { submitAuth(signUp, email, pass, name) } }, Modifier.fillMaxWidth(), !runner.busy) {
            AuthButtonLabel(signUp)
        }
        TextButton({ signUp.value = !signUp.value }) { AuthSwitchLabel(signUp) }
        if (BuildConfig.TEST_LOGIN) {
            TextButton({ runner.go { signInTestPartner() } }) { Text("Try it as a test partner") }
        }
        runner.ErrorText()
    }
}

@Composable
private fun SignedIn(user: FirebaseUser) {
    val me by rememberDoc(userRef(user.uid))
    val doc = me ?: return
    val code = doc.getString("coupleId")
    if (code == null) PairScreen(user) else key(code) { Couple(user, code) }
}

@Composable
private fun PairScreen(user: FirebaseUser) {
    val runner = rememberRunner()
    val code = remember { mutableStateOf("") }
    Page {
        Text("Pair with your partner", style = MaterialTheme.typography.headlineMedium)
        Text(
            "One of you creates an invite, the other types its code.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        GlowButton({ runner.go { inviteUser(user) } }, Modifier.fillMaxWidth(), !runner.busy) { Text("Create an invite") }
        SectionLabel("Or join with a code")
        OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("Invite code") })
        GlowButton({ runner.go { pairJoin(user, code) } }, Modifier.fillMaxWidth(), !runner.busy && code.value.isNotBlank()) {
            Text("Join")
        }
        runner.ErrorText()
    }
}

@Composable
private fun Couple(user: FirebaseUser, code: String) {
    val ctx = LocalContext.current
    val couple by rememberDoc(coupleRef(code))
    val doc = couple ?: return
    val members = members(doc)
    // Gone, or I was taken out: clear my coupleId so this phone returns to pairing.
    if (!doc.exists() || user.uid !in members) {
        LaunchedEffect(doc) { checkPairedStatus(user, code) }
        return
    }
    if (members.size < 2) return Waiting(user, code)
    val partnerUid = members.first { it != user.uid }
    val partnerName = ((doc.get("names") as? Map<*, *>)?.get(partnerUid) as? String)?.ifBlank { null } ?: "Your partner"
    val myKey = (doc.get("pubkeys") as? Map<*, *>)?.get(user.uid)
    LaunchedEffect(code, myKey) {
        // Each phone publishes its public key once paired, so coupleKey works on both.
        runCatching { if (myKey != myPublicKey(ctx)) publishKey(ctx, code, user.uid) }
        checkPairedStatus(user, code)
    }
    var setupDone by remember { mutableStateOf(prefs(ctx).getBoolean("setupDone", false)) }
    if (!setupDone) {
        SetupScreen(partnerName, onChanged = {}) {
            prefs(ctx).edit().putBoolean("setupDone", true).apply()
            setupDone = true
        }
    } else {
        Home(user, code, partnerUid, partnerName, members)
    }
}

@Composable
private fun Waiting(user: FirebaseUser, code: String) {
    val runner = rememberRunner()
    Page {
        Text("Waiting for your partner", style = MaterialTheme.typography.headlineMedium)
        Text("Give them this code:", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(code, style = MaterialTheme.typography.displayMedium, color = MaterialTheme.colorScheme.primary)
        TextButton({ runner.go { waitingUnpair(user, code) } }, enabled = !runner.busy) { Text("Cancel") }
        runner.ErrorText()
    }
}
