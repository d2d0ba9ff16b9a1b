/*
 * Sends the photo at shotUri to the partner, deletes the shot file, then reports the send.
 */
package com.peltara.app

import android.content.Context
import android.net.Uri
import com.google.firebase.auth.FirebaseUser
import java.io.File

suspend fun sendTakenPhoto(ctx: Context, code: String, user: FirebaseUser, partnerUid: String, partnerName: String, shotUri: Uri?, shot: File) {
    // A null shotUri throws here, so shot is not deleted.
    sendPhotoMoment(ctx, code, user.uid, partnerUid, partnerName, shotUri!!)
    shot.delete()
    react("Photo sent to $partnerName")
}
