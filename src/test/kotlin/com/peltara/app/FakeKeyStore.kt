/*
 * Installs a JCA provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator share one
 * synchronized map from alias to SecretKey. Generator takes its alias from the KeyGenParameterSpec
 * given to init, then stores each new 256-bit key under that alias. Store looks these keys up,
 * lists, counts and deletes them by alias. Certificates and creation dates are never kept: their
 * getters return null or false and their setters do nothing. install() must run before code asks
 * the platform for that provider, and it leaves the map's entries as they are.
 */
package com.peltara.app

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no Android Keystore: this provider of the same name keeps its AES keys in memory,
 * so Crypto.kt's sealLocal and openLocal run as on a phone.
 */
object FakeKeyStore {
    /**
     * Every Store and Generator instance the provider creates reads and writes this one map, so a
     * key generated through KeyGenerator is at once visible through KeyStore.getKey under the same
     * alias.
     */
    internal val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    /** A keystore key is no SecretKeySpec, so seal() lets the cipher pick the IV, as on a phone. */
    private class StoredKey(private val bytes: ByteArray) : SecretKey {
        // Always reports AES and RAW, whatever bytes it holds.
        override fun getAlgorithm() = "AES"
        override fun getFormat() = "RAW"
        // Returns a copy, so a caller that changes the array can't change the stored key.
        override fun getEncoded() = bytes.clone()
    }

    /**
     * The provider maps "KeyStore.AndroidKeyStore" to this class; load and store do nothing
     * because the map is the only storage, and every password argument is ignored.
     */
    class Store : KeyStoreSpi() {
        /**
         * Null for an alias the map doesn't hold.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Copies the aliases into a list first, so the returned Enumeration doesn't follow later
         * puts or removes.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineIsKeyEntry(alias: String) = alias in keys
        /**
         * No certificate chain or creation date is kept for any entry.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            // Any key that isn't a SecretKey throws ClassCastException here; an existing entry
            // under the alias is replaced.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            // Raw bytes are wrapped as an AES key, whatever their length.
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {}
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    /**
     * Registered as "KeyGenerator.AES", so only requests for AES from this provider reach it.
     */
    class Generator : KeyGeneratorSpi() {
        /**
         * Only the spec-taking engineInit changes this; the other two leave it as it was.
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // A spec of any other type throws ClassCastException.
            alias = (params as android.security.keystore.KeyGenParameterSpec).keystoreAlias
        }
        /**
         * 32 random bytes make a 256-bit AES key, stored under the current alias and replacing any
         * key already there.
         */
        override fun engineGenerateKey(): SecretKey =
            StoredKey(ByteArray(32).also { SecureRandom().nextBytes(it) }).also { keys[alias] = it }
    }

    fun install() {
        // Replaced each time: another Robolectric sandbox may have left one from its own class loader.
        Security.removeProvider("AndroidKeyStore")
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, which is why the removal comes first.
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory keystore for tests") {
            init {
                // Class names are instantiated reflectively on each getInstance call, so Store and
                // Generator need public no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }
}
