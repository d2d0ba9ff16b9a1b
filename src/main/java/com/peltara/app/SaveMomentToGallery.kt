/*
 * Calls saveToGallery, then sets saved; if it throws, saved stays unchanged.
 */
package com.peltara.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun saveMomentAndMarkSaved(ctx: Context, m: Moment, saved: MutableState<Boolean>) {
    saveToGallery(ctx, m)
    saved.value = true
}
