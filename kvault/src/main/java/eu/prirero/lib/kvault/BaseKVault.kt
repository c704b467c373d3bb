package eu.prirero.lib.kvault

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * The storage that every [KVault] shares: one DataStore file and one keystore.
 *
 * On the JVM there is no platform keystore, so this class stands in for it: an AES-256 key per
 * alias is kept in a JDK `KeyStore` (PKCS12) file beside the DataStore file, made on first use.
 * That file is guarded by the file system alone; its store password is fixed and not a secret.
 *
 * Both files live in the folder that the system property `kvault.dir` names, by default `.kvault`
 * in the user's home.
 */
public abstract class BaseKVault {
    public abstract suspend fun putInt(key: String, value: Int, isSensitive: Boolean)

    public abstract suspend fun putString(key: String, value: String, isSensitive: Boolean)

    @PublishedApi
    internal val json: Json = Json

    /** DataStore refuses two live stores on one file in a process, so all vaults share this one. */
    @PublishedApi
    internal val dataStore: DataStore<Preferences> get() = sharedDataStore

    @PublishedApi
    internal fun encryptWithKeystore(alias: String, plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey(alias, create = true))
        // The random IV is kept in front of the ciphertext.
        return cipher.iv + cipher.doFinal(plaintext)
    }

    /** Throws when the alias has no key or the bytes were tampered with. */
    @PublishedApi
    internal fun decryptWithKeystore(alias: String, data: ByteArray): ByteArray {
        val key = keystoreKey(alias, create = false)
            ?: throw IllegalStateException("No keystore key for alias '$alias'")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }

    @PublishedApi
    internal suspend fun storeEncryptedData(key: String, data: ByteArray) {
        dataStore.edit { it[encryptedPrefKey(key)] = encodeBase64(data) }
    }

    @PublishedApi
    internal suspend fun loadEncryptedData(key: String): ByteArray? =
        dataStore.data.first()[encryptedPrefKey(key)]?.let(::decodeBase64)

    /** The encrypted entry of [key] lives under its own name, apart from the plain entry. */
    @PublishedApi
    internal fun encryptedPrefKey(key: String): Preferences.Key<String> =
        stringPreferencesKey("$ENCRYPTED_PREFIX$key")

    /** Removes the plain and the encrypted entry of [key]; DataStore matches keys by name. */
    public suspend fun delete(key: String) {
        dataStore.edit {
            deleteKeyEdit(it, stringPreferencesKey(key))
            deleteKeyEdit(it, encryptedPrefKey(key))
        }
    }

    public suspend fun clearAll() {
        dataStore.edit { clearAllEdit(it) }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val ENCRYPTED_PREFIX = "__kvault_encrypted__."
        val STORE_PASSWORD = "kvault".toCharArray()

        val dir: File by lazy {
            File(System.getProperty("kvault.dir") ?: File(System.getProperty("user.home"), ".kvault").path)
                .apply { mkdirs() }
        }

        val sharedDataStore: DataStore<Preferences> by lazy {
            PreferenceDataStoreFactory.create { File(dir, "kvault.preferences_pb") }
        }

        val keystoreFile: File by lazy { File(dir, "kvault.keystore.p12") }

        val keystore: KeyStore by lazy {
            KeyStore.getInstance("PKCS12").apply {
                if (keystoreFile.exists()) keystoreFile.inputStream().use { load(it, STORE_PASSWORD) } else load(null, null)
            }
        }

        @Synchronized
        fun keystoreKey(alias: String, create: Boolean): SecretKey? {
            (keystore.getKey(alias, STORE_PASSWORD) as? SecretKey)?.let { return it }
            if (!create) return null
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            keystore.setEntry(alias, KeyStore.SecretKeyEntry(key), KeyStore.PasswordProtection(STORE_PASSWORD))
            keystoreFile.outputStream().use { keystore.store(it, STORE_PASSWORD) }
            return key
        }
    }
}
