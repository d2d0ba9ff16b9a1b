/*
 * Click handler that calls sendWithRunner with its captured values. ringId is passed as
 * MutableState, so sendWithRunner can update it for other readers.
 */
package com.peltara.app

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

class RingButtonClick(
  private val runner: Runner,
  private val code: String,
  private val user: FirebaseUser,
  private val partnerUid: String,
  private val name: String,
  private val ringId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    sendWithRunner(runner, code, user, partnerUid, name, ringId)
  }
}
