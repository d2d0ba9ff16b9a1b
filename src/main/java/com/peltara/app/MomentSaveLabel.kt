/*
 * Composable label whose text reads saved.value, so it recomposes to the confirmation once saved
 * turns true.
 */
package com.peltara.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.MomentSaveLabel(saved: MutableState<Boolean>) {
    Text(if (saved.value) "Saved to Pictures" else "Save to phone")
}
