package com.peltara.app

import androidx.compose.runtime.Composable
import com.google.firebase.auth.FirebaseUser

/** The Doodle tab: draw with a finger, then send it to the partner as a moment. */
@Composable
fun DoodleTab(code: String, user: FirebaseUser, partnerUid: String, partnerName: String): Unit = TODO()
