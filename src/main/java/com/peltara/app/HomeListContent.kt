/*
 * Bundles the home screen's list data and callbacks into an object that can be applied to a
 * LazyListScope. invoke hands every captured value, plus the scope, to homeListItems, which builds
 * the list items.
 */
package com.peltara.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot

/**
 * ringId, viewing and settings are MutableState, so homeListItems can write them and anything
 * holding the same state sees the change; moments is read-only State and may hold null.
 */
class HomeListContent(
  private val context: Context,
  private val code: String,
  private val onMood: (Mood) -> Unit,
  private val myDoc: DocumentSnapshot,
  private val myCount: Int,
  private val partnerDoc: DocumentSnapshot,
  private val partnerCount: Int,
  private val partnerName: String,
  private val onPlaces: () -> Unit,
  private val runner: Runner,
  private val ringId: MutableState<String>,
  private val viewing: MutableState<Moment?>,
  private val myName: String,
  private val user: FirebaseUser,
  private val partnerUid: String,
  private val moments: State<List<Moment>?>,
  private val settings: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
  /**
   * Keeps no state of its own, so every call passes the same captured values.
   */
  override fun invoke(it: LazyListScope) {
    // Argument order must match homeListItems. Several arguments share a type, such as String, so
    // swapping two would still compile.
    homeListItems(
      context, code, onMood, myDoc, myCount, partnerDoc, partnerCount, partnerName, onPlaces, runner,
      ringId, viewing, myName, user, partnerUid, moments, settings, it,
    )
  }
}
