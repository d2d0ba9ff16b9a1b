/*
 * Sends a ring request to the partner, keeps the returned id in ringId, then announces the ring.
 */
package com.peltara.app

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

suspend fun ringPartner(code: String, user: FirebaseUser, partnerUid: String, partnerName: String, ringId: MutableState<String>) {
    ringId.value = sendRequest(code, user.uid, partnerUid, "ring")
    react("Ringing $partnerName")
}
