package com.peltara.app

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import java.security.SecureRandom
import kotlinx.coroutines.tasks.await

// Letters and digits that can't be mistaken for each other when read out.
private const val CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

private fun newCode(): String {
    val random = SecureRandom()
    return (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
}

/** The couple's member uids. */
fun members(doc: DocumentSnapshot) =
    (doc.get("members") as? List<*>)?.filterIsInstance<String>().orEmpty()

private suspend fun setCoupleId(uid: String, code: String?) {
    userRef(uid).set(mapOf("coupleId" to (code ?: FieldValue.delete())), SetOptions.merge()).await()
}

/** A new couple with me as its only member; its id is the code the partner types to join. */
suspend fun createInvite(user: FirebaseUser): String {
    var code = newCode()
    while (coupleRef(code).get().await().exists()) code = newCode()
    coupleRef(code).set(
        mapOf(
            "members" to listOf(user.uid),
            "names" to mapOf(user.uid to (user.displayName ?: "")),
            "pubkeys" to emptyMap<String, String>(),
        ),
    ).await()
    setCoupleId(user.uid, code)
    return code
}

/** Joins the couple behind [code] while it waits for a partner; a wrong or used code fails with words. */
suspend fun joinInvite(user: FirebaseUser, code: String) {
    val c = code.trim().uppercase()
    val doc = if (c.isEmpty()) null else coupleRef(c).get().await()
    if (doc == null || !doc.exists()) error("No invite has the code \"$c\". Check it and try again.")
    val members = members(doc)
    if (user.uid !in members && members.size >= 2) error("That invite is already used.")
    coupleRef(c).update(
        mapOf("members" to FieldValue.arrayUnion(user.uid), "names.${user.uid}" to (user.displayName ?: "")),
    ).await()
    setCoupleId(user.uid, c)
}

/** Ends the couple: every member's coupleId is cleared and the couple is deleted. */
suspend fun unpair(uid: String, code: String, members: List<String> = emptyList()) {
    val doc = coupleRef(code).get().await()
    coupleRef(code).delete().await()
    // Mine goes last: clearing it takes this phone off Home, which cancels what is left.
    for (m in (members + members(doc)).toSet() - uid) setCoupleId(m, null)
    setCoupleId(uid, null)
}

/** If the couple is gone or I am no longer in it, my coupleId is cleared, so the app returns to pairing. */
suspend fun checkStillPaired(uid: String, code: String) {
    val doc = coupleRef(code).get().await()
    if (!doc.exists() || uid !in members(doc)) setCoupleId(uid, null)
}
