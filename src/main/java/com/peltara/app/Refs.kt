/*
 * Builds the Firebase handles that the rest of the app reads and writes through. User documents
 * sit under users, and each couple document, keyed by its invite code, holds places, requests and
 * status subcollections. Local settings live in one private SharedPreferences file.
 */
package com.peltara.app

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

fun getAuth(): FirebaseAuth = FirebaseAuth.getInstance()

/**
 * This is a getter, so each use asks FirebaseFirestore.getInstance() again instead of holding an
 * instance from load time.
 */
private val db get() = FirebaseFirestore.getInstance()

fun userRef(uid: String) = db.collection("users").document(uid)

/** The couple's document; its id is the invite code. */
fun coupleRef(code: String) = db.collection("couples").document(code)

fun placesRef(code: String) = coupleRef(code).collection("places")

fun requestsRef(code: String) = coupleRef(code).collection("requests")

fun requestRef(code: String, id: String) = requestsRef(code).document(id)

/** What the partner's card shows of [uid]. */
fun statusRef(code: String, uid: String) = coupleRef(code).collection("status").document(uid)

fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("lookout", Context.MODE_PRIVATE)
