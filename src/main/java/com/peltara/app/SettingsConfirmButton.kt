/*
 * Renders an Unpair text button whose click clears the shared confirm flag, then hands the unpair
 * call for this user, code and members to runner.
 */
package com.peltara.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.auth.FirebaseUser

class SettingsConfirmButton(
    private val runner: Runner,
    private val user: FirebaseUser,
    private val code: String,
    private val members: List<String>,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered with runner, user, code and members as keys, so it is
        // rebuilt only when one of them changes.
        TextButton(
            onClick = remember(runner, user, code, members) {
                {
                    confirm.value = false
                    runner.go { unpair(user.uid, code, members) }
                }
            },
            content = { Text("Unpair") },
        )
    }
}
