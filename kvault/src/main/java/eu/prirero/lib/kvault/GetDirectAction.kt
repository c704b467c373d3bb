/*
 * Reads one stored value for a key, either from an encrypted entry or from the preferences
 * DataStore, and returns it as T. Encrypted entries are decrypted through the vault's keystore and
 * parsed as JSON. Plain entries use a DataStore key whose type follows the runtime type of
 * defaultValue. Every missing, mismatched or unreadable entry yields defaultValue instead of an
 * exception.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.serializer

class GetDirectAction(
    val vault: KVault,
    val key: String,
    val defaultValue: Any?,
    val encrypted: Boolean
) {
    /**
     * Being inline with reified T lets serializer<T>() resolve the concrete type at each call
     * site.
     */
    suspend inline fun <reified T> run(): T {
        return if (encrypted) {
            // A missing entry returns the default before the keystore is touched.
            val encryptedData = vault.loadEncryptedData(key) ?: return defaultValue as T
            try {
                // Alias is the writers' fixed prefix plus key, so changing the prefix leaves
                // existing entries undecryptable and they read as the default.
                val keyAlias = "eu.prirero.kvault." + key
                val decryptedBytes = vault.decryptWithKeystore(keyAlias, encryptedData)
                // The decrypted bytes are treated as UTF-8 JSON text.
                val jsonString = decryptedBytes.decodeToString()
                vault.json.decodeFromString(serializer<T>(), jsonString)
            } catch (_: Exception) {
                // Any failure in decryption or JSON decoding, such as a corrupt entry or one
                // written as another type, ends here and returns the default.
                defaultValue as T
            }
        } else {
            // The key type follows defaultValue, so a default of 0 gives an Int key. A null or
            // non-primitive default falls back to a String key that holds JSON. The cast to
            // Key<Any> lets one lookup serve every branch below.
            val dsKey = when (defaultValue) {
                is Boolean -> booleanPreferencesKey(key)
                is Int -> intPreferencesKey(key)
                is Float -> floatPreferencesKey(key)
                is Long -> longPreferencesKey(key)
                is String -> stringPreferencesKey(key)
                is Double -> doublePreferencesKey(key)
                else -> stringPreferencesKey(key)
            } as Preferences.Key<Any>
            // Only the first snapshot of the flow is taken, so the call returns the current value
            // and does not observe later changes. With an Int default, a stored Long 5 reads as 5,
            // while 3000000000 lies outside Int and gives the default.
            vault.dataStore.data
                .map { preferences ->
                    when (defaultValue) {
                        is Boolean -> (preferences[dsKey] as? Boolean) ?: defaultValue
                        // Integer values may have been stored with the other width
                        is Int -> when (val v = preferences[dsKey]) {
                            is Int -> v
                            is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else defaultValue
                            else -> defaultValue
                        }
                        is Long -> when (val v = preferences[dsKey]) {
                            is Long -> v
                            is Int -> v.toLong()
                            else -> defaultValue
                        }
                        is Float -> (preferences[dsKey] as? Float) ?: defaultValue
                        is String -> (preferences[dsKey] as? String) ?: defaultValue
                        is Double -> (preferences[dsKey] as? Double) ?: defaultValue
                        else -> {
                            // A value stored as another type fails this safe cast and is treated
                            // like a missing one.
                            val raw = preferences[dsKey] as? String
                            if (raw == null) defaultValue else try {
                                // Malformed JSON, or JSON that does not fit T, returns the
                                // default.
                                vault.json.decodeFromString(serializer<T>(), raw)
                            } catch (_: Exception) { defaultValue }
                        }
                    } as T
                }.first()
        }
    }
}
