package com.peltara.app

import android.content.Context
import android.graphics.Bitmap
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

private val b64: (ByteArray) -> String = { b -> Base64.getEncoder().encodeToString(b) }
private val unb64: (String) -> ByteArray = { s -> Base64.getDecoder().decode(s) }
private val sha256: (ByteArray) -> ByteArray = { b -> MessageDigest.getInstance("SHA-256").digest(b) }

// Local (per-device) secret storage in the Android Keystore.
private const val LOCAL_ALIAS = "lookout_local"
/**
 * Created on first use and then reused under the same alias. Everything sealed with sealLocal
 * depends on this key.
 */
private fun localKey(): SecretKey {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (ks.getKey(LOCAL_ALIAS, null) as? SecretKey)?.let { return it }
    val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    kg.init(
        KeyGenParameterSpec.Builder(
            LOCAL_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
    )
    return kg.generateKey()
}

// AES-GCM. Random 12-byte IV prepended to ciphertext.
private const val IV = 12
internal fun seal(key: SecretKey, plain: ByteArray): ByteArray {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    // Keystore keys choose their own random IV and by default refuse one from the caller. A raw
    // key needs one supplied. Either way c.iv holds the 12 bytes that get prepended.
    if (key is SecretKeySpec) { // raw couple key -> supply our own IV
        val v = ByteArray(IV).also { SecureRandom().nextBytes(it) }
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, v))
    } else {
        c.init(Cipher.ENCRYPT_MODE, key)
    }
    // Layout is IV(12) + ciphertext + 16-byte tag, so the output is plain.size + 28 bytes.
    return c.iv + c.doFinal(plain)
}

internal fun open(key: SecretKey, sealed: ByteArray): ByteArray {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    // Input shorter than 12 bytes throws. A wrong key or altered bytes fail the tag check in
    // doFinal and throw.
    c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, IV))
    return c.doFinal(sealed, IV, sealed.size - IV)
}

fun sealLocal(plain: ByteArray) = seal(localKey(), plain)
fun openLocal(sealed: ByteArray) = open(localKey(), sealed)

// ---- Couple key derivation (P-256 ECDH -> HKDF-SHA256 -> AES-256) ----------
// My own EC keypair: public half published to the couple, private half sealed
// with the local keystore key in the app's prefs.

private fun myPair(ctx: Context): KeyPair {
    val p = prefs(ctx)
    val pub = p.getString("e2ePub", null)
    val priv = p.getString("e2ePriv", null)
    val kf = KeyFactory.getInstance("EC")
    // If the stored pair cannot be decoded or unsealed, it falls through and a new pair replaces
    // it. The new public key then differs from any already published, so publishKey must run
    // again.
    if (pub != null && priv != null) {
        runCatching {
            val publicKey = kf.generatePublic(X509EncodedKeySpec(unb64(pub)))
            val privateKey = kf.generatePrivate(PKCS8EncodedKeySpec(openLocal(unb64(priv))))
            // This non-local return leaves myPair, since runCatching is inline.
            return KeyPair(publicKey, privateKey)
        }
    }
    val kpg = KeyPairGenerator.getInstance("EC")
    kpg.initialize(ECGenParameterSpec("secp256r1"))
    val kp = kpg.generateKeyPair()
    p.edit()
        .putString("e2ePub", b64(kp.public.encoded))
        .putString("e2ePriv", b64(sealLocal(kp.private.encoded)))
        .apply()
    return kp
}

fun myPublicKey(ctx: Context): String = b64(myPair(ctx).public.encoded)

// Publish my public key onto the couple doc for the partner to read.
suspend fun publishKey(ctx: Context, code: String, uid: String) {
    coupleRef(code).update("pubkeys.${uid}", myPublicKey(ctx)).await()
}

fun publicKeyText(pair: KeyPair): String = b64(pair.public.encoded)

private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

fun deriveCoupleKey(ctx: Context, theirPublic: String): CoupleKey = deriveKey(myPair(ctx), theirPublic)

private var cached: Pair<String, CoupleKey>? = null // theirPublic -> derived key

// Fetch the partner's public key from the couple, ECDH with mine, derive the AES-256 key.
suspend fun coupleKey(ctx: Context, code: String): CoupleKey? {
    val uid = FirebaseAuth.getInstance().uid ?: return null
    val doc = coupleRef(code).get().await()
    // The partner is the first member whose uid is not mine. With no such member the result is
    // null.
    val partner = (doc.get("members") as? List<*>)?.firstOrNull { it != uid } as? String ?: return null
    val theirPub = (doc.get("pubkeys") as? Map<*, *>)?.get(partner) as? String ?: return null
    // A single-entry cache, keyed only by the partner's public key string.
    cached?.let { if (it.first == theirPub) return it.second }
    return deriveCoupleKey(ctx, theirPub).also { cached = theirPub to it }
}

fun deriveKey(mine: KeyPair, theirPublic: String): CoupleKey {
    val kf = KeyFactory.getInstance("EC")
    val otherPub = kf.generatePublic(X509EncodedKeySpec(unb64(theirPublic)))
    val ka = KeyAgreement.getInstance("ECDH")
    ka.init(mine.private)
    ka.doPhase(otherPub, true)
    val shared = ka.generateSecret()
    // Both ends compute same info from both keys; sort so it's order-independent.
    val info = listOf(b64(mine.public.encoded), theirPublic).sorted().joinToString("|").toByteArray()
    val salt = sha256(info) // 32-byte salt
    val okm = hmac(salt, shared) // HKDF extract
    // T(1) = HMAC(PRK, label || 0x01) yields 32 bytes, exactly an AES-256 key, so one block
    // suffices.
    val key = hmac(okm, "lookout-e2e-v1".toByteArray() + byteArrayOf(1)) // one HKDF expand block
    // The kid is the first 6 salt bytes as 12 hex chars, equal on both devices.
    return CoupleKey(SecretKeySpec(key, "AES"), salt.take(6).joinToString("") { "%02x".format(it) })
}

// Like coupleKey, but fails with a message naming the partner when no key is available.
suspend fun requireCoupleKey(ctx: Context, code: String, partnerName: String): CoupleKey =
    coupleKey(ctx, code) ?: error("$partnerName needs the newest LookOut before you can send privately. Ask them to update.")

// ---- Package forms ----------------------------------------------------------
// What gets sealed is one self-describing packed blob:
//   [1-byte kind] [body], where body is a compressed image, zlib-deflated data, etc.

const val PACK_WEBP: Byte = 1
const val PACK_JPEG: Byte = 2
const val PACK_DEFLATE: Byte = 3

private const val MAX_SIDE = 1600
private const val MAX_IMAGE = 700_000 // bytes, packed form

// Scale + compress to a wire-sized kind-prefixed package: WebP on API 30+,
// JPEG below. Shrinks further if still too large.
fun packImage(src: Bitmap): ByteArray {
    // For example, 4000x3000 gives f = 0.4 and a 1600x1200 result. Smaller images keep f = 1 and
    // are not rescaled.
    val f = min(1f, MAX_SIDE.toFloat() / maxOf(src.width, src.height))
    var b = if (f < 1f) Bitmap.createScaledBitmap(src, (src.width * f).toInt(), (src.height * f).toInt(), true) else src
    val useWebp = android.os.Build.VERSION.SDK_INT >= 30
    val (kind, fmt) = if (useWebp) PACK_WEBP to Bitmap.CompressFormat.WEBP_LOSSY else PACK_JPEG to Bitmap.CompressFormat.JPEG
    while (true) {
        // Qualities go from high to low. The size check counts the 1-byte kind prefix.
        for (q in intArrayOf(82, 70, 58)) {
            val out = ByteArrayOutputStream()
            out.write(kind.toInt())
            b.compress(fmt, q, out)
            if (out.size() <= MAX_IMAGE) return out.toByteArray()
        }
        // If no quality fits, each side shrinks to 3/4 (1600x1200 to 1200x900) and the qualities
        // are tried again.
        b = Bitmap.createScaledBitmap(b, b.width * 3 / 4, b.height * 3 / 4, true)
    }
}

// Wrap raw bytes into a kind-prefixed package, zlib-deflated.
fun packData(raw: ByteArray): ByteArray {
    val d = Deflater(Deflater.BEST_COMPRESSION)
    d.setInput(raw)
    d.finish()
    val out = ByteArrayOutputStream()
    out.write(PACK_DEFLATE.toInt())
    val buf = ByteArray(8192)
    while (!d.finished()) out.write(buf, 0, d.deflate(buf))
    d.end()
    return out.toByteArray()
}

// Split a packed package into (kind, body), inflating if needed.
fun unpack(packed: ByteArray): Pair<Byte, ByteArray> {
    // An empty array throws here. A one-byte array gives an empty body.
    val kind = packed[0]
    val body = packed.copyOfRange(1, packed.size)
    if (kind != PACK_DEFLATE) return kind to body
    val inf = Inflater()
    inf.setInput(body)
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (!inf.finished()) {
        val n = inf.inflate(buf)
        // A truncated stream stops here with the partial output instead of looping forever.
        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
        out.write(buf, 0, n)
    }
    inf.end()
    return kind to out.toByteArray()
}
