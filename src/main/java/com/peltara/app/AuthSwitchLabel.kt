/*
 * Renders text offering the other auth mode, chosen from a shared sign-up flag.
 */
package com.peltara.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.AuthSwitchLabel(signUp: MutableState<Boolean>) {
    // A true flag means sign-up, so the prompt points back to sign-in.
    Text(if (signUp.value) "Have an account? Sign in" else "New here? Create an account")
}
