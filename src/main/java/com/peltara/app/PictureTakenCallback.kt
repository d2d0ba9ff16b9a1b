/*
 * Callback for a picture result. The Boolean?, including null, is passed unchanged to
 * onPictureTaken, along with the captured runner, code, user, names and the photo's Uri and File.
 */
package com.peltara.app

import android.content.Context
import android.net.Uri
import com.google.firebase.auth.FirebaseUser
import java.io.File

class PictureTakenCallback(
  private val runner: Runner,
  private val context: Context,
  private val code: String,
  private val user: FirebaseUser,
  private val partnerUid: String,
  private val name: String,
  private val photoUri: Uri,
  private val photoFile: File,
) : (Boolean?) -> Unit {
  override fun invoke(it: Boolean?) {
    onPictureTaken(runner, context, code, user, partnerUid, name, photoUri, photoFile, it)
  }
}
