/*
 * Renders the submit button's text from a shared sign-up flag.
 */
package com.peltara.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label for the submit button. */
@Composable
fun RowScope.AuthButtonLabel(signUp: MutableState<Boolean>) {
    // Reading the flag's value here makes the label follow each change of mode.
    Text(if (signUp.value) "Create account" else "Sign in")
}
