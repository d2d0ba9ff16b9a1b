/*
 * Sends the photo at uri to the partner as a photo moment, then calls react with a message naming
 * the partner.
 */
package com.peltara.app

import android.content.Context
import android.net.Uri
import com.google.firebase.auth.FirebaseUser

suspend fun sendPickedPhoto(ctx: Context, code: String, user: FirebaseUser, partnerUid: String, partnerName: String, uri: Uri) {
    sendPhotoMoment(ctx, code, user.uid, partnerUid, partnerName, uri)
    react("Photo sent to $partnerName")
}
