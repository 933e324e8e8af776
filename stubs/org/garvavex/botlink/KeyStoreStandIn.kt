/*
 * Stand-in for the device's AndroidKeyStore, which the JVM that runs the tests lacks. The provider
 * keeps keys in memory, made by the JVM's own AES generator under the alias that the
 * KeyGenParameterSpec names, so EncryptedSharedPreferences and MasterKey work for real. StandInApp
 * is the app itself with the provider put in place before it starts.
 */
package org.garvavex.botlink

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The app subclass installs the provider before the real onCreate, so startup code finds it;
 * Generator and Store share one companion map, kept only in memory.
 */
class StandInApp : BotLinkApp() {
    override fun onCreate() {
        KeyStoreStandIn.install()
        super.onCreate()
    }
}

class KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory key store for tests") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256

        override fun engineInit(random: SecureRandom?) {}
        /**
         * Only the alias and a positive size are read; purposes, block modes, paddings and auth
         * rules are ignored, unlike the real AndroidKeyStore, which enforces them.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) size = spec.keySize
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineGenerateKey(): SecretKey {
            val aes = KeyGenerator.getInstance("AES", "SunJCE")
            aes.init(size)
            return aes.generateKey().also { keys[alias] = it }
        }
    }

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, Key>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreStandIn())
            KeyStore.getInstance("AndroidKeyStore").load(null)
        }
    }
}
