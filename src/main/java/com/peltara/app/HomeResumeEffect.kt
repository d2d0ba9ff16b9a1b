/*
 * Wraps the home screen's resume handling as a function object for a lifecycle resume/pause
 * effect. invoke forwards its captured values and the effect scope to onHomeResumed and returns
 * that call's result.
 */
package com.peltara.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

class HomeResumeEffect(
  private val onResume: () -> Unit,
  private val context: Context,
  private val scope: CoroutineScope,
  private val refreshing: MutableState<Boolean>,
  private val code: String,
  private val user: FirebaseUser,
  private val partnerUid: String,
) : (LifecycleResumePauseEffectScope) -> LifecyclePauseOrDisposeEffectResult {
  override fun invoke(it: LifecycleResumePauseEffectScope): LifecyclePauseOrDisposeEffectResult {
    // That result is the work the lifecycle runs on pause or dispose.
    return onHomeResumed(onResume, context, scope, refreshing, code, user, partnerUid, it)
  }
}
