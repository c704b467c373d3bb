package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * **Kotlin Multiplatform Vault** (KVault) – a key-value store that supports **both sensitive**
 * (encrypted) and **non-sensitive** (plaintext) data using a single public interface.
 *
 * ### Overview
 * **All data** (whether encrypted or not) is stored in the **same** `DataStore`.
 * Sensitive values are JSON-encoded and **encrypted** with a keystore key before they're placed
 * in the store; non-sensitive values are stored **as-is**.
 */
public class KVault : BaseKVault() {
    /**
     * Stores an [Int] value under the given [key].
     *
     * - If [isSensitive] is `true`, the value is encrypted.
     * - If `false`, the value is stored in plaintext.
     *
     * **Example**:
     * ```kotlin
     * vault.putInt(key = "API_VERSION", value = 3, isSensitive = false)
     * vault.putInt(key = "SECRET_PIN", value = 1234, isSensitive = true)
     * ```
     *
     * See [put] for more details.
     */
    public override suspend fun putInt(key: String, value: Int, isSensitive: Boolean) {
        put(key, value, isSensitive)
    }

    // -------------------------------------------------------------------------
    // String
    // -------------------------------------------------------------------------
    /**
     * Stores a [String] value under the given [key].
     *
     * - If [isSensitive] is `true`, the string is encrypted.
     * - If `false`, the string is stored in plaintext.
     *
     * **Example**:
     * ```kotlin
     * vault.putString(key = "username", value = "johndoe", isSensitive = false)
     * vault.putString(key = "auth_token", value = "abc123", isSensitive = true)
     * ```
     *
     * See [put] for more details.
     */
    public override suspend fun putString(key: String, value: String, isSensitive: Boolean) {
        put(key, value, isSensitive)
    }


    /**
     * Runs the same write on Dispatchers.IO, so a caller on the main thread is not blocked by
     * encryption or disk work.
     */
    private suspend inline fun <reified T> putDirect(
        key: String,
        value: T,
        encrypted: Boolean
    ) {
        withContext(Dispatchers.IO) {
            put(key, value, encrypted)
        }
    }

    /**
     * Stores [value] under [key], encrypted if [encrypted] is `true`, otherwise in plaintext.
     */
    private suspend inline fun <reified T> put(
        key: String,
        value: T,
        encrypted: Boolean
    ) {
        if (encrypted) {
            putEncrypted(key, value)
        } else {
            putUnencrypted(key, value)
        }
    }

    private suspend inline fun <reified T> putEncrypted(key: String, value: T) {
        // T is reified, so the serializer for the declared type is resolved at compile time; this
        // is why these helpers are inline.
        val jsonString = json.encodeToString<T>(value)
        val plaintext = jsonString.encodeToByteArray()

        // Encrypt with the keystore
        val keyAlias = "eu.prirero.kvault.$key"
        // Each key name gets its own keystore alias, so no two entries share an encryption key.
        val ciphertext = encryptWithKeystore(keyAlias, plaintext)
        // The ciphertext is stored under the bare key name, not under the alias.
        storeEncryptedData(key, ciphertext)
    }

    /**
     * Both when blocks below must sort types the same way, because the key type and the stored
     * value are paired through an unchecked cast. For example, 5L is stored under an intKey as 5,
     * while 3_000_000_000L keeps a longKey.
     */
    private suspend inline fun <reified T> putUnencrypted(key: String, value: T) {
        // Non-sensitive data: store plain text
        // Longs that fit into an Int are stored as Int
        val keyObj = when (value) {
            is Int     -> intPreferencesKey(key)
            is Long    -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) intPreferencesKey(key) else longPreferencesKey(key)
            is Boolean -> booleanPreferencesKey(key)
            is Float   -> floatPreferencesKey(key)
            is Double  -> doublePreferencesKey(key)
            is String  -> stringPreferencesKey(key)
            else       -> stringPreferencesKey(key)
        } as Preferences.Key<Any>

        // Values of other types are stored as their JSON string
        val finalValue: Any = when (value) {
            is Int     -> value
            is Long    -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            is Boolean -> value
            is Float   -> value
            is Double  -> value
            is Number  -> value
            is String  -> value
            else       -> json.encodeToString<T>(value)
        }

        // updateData applies the copy-and-set atomically, so concurrent writes to other keys are
        // kept.
        dataStore.updateData { currentPrefs ->
            val mutable = currentPrefs.toMutablePreferences()
            mutable[keyObj] = finalValue
            mutable
        }
    }
}
