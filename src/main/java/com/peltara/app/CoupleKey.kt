package com.peltara.app

import javax.crypto.SecretKey

// The couple's shared AES-256 key, derived on demand from the stored public keys
// and never uploaded.
class CoupleKey(val key: SecretKey, val kid: String) {
    /**
     * Output is the 12-byte IV, then ciphertext and tag, which open expects.
     */
    fun seal(plain: ByteArray) = seal(key, plain)
    fun open(sealed: ByteArray) = open(key, sealed)
}
