/*
 * Provides a property delegate on KVault that keeps one value per property, either as ciphertext
 * made with a keystore key or as a plain DataStore preference. The storage key is the explicit key
 * or, failing that, the property name. Reads block the calling thread with runBlocking and first
 * wait for the delegate's last launched write, so a read that follows a set sees the new value.
 * Writes run on Dispatchers.IO, and each one is chained after the previous write through the
 * shared lastWrite job. Plain reads coerce the stored value to the type of defaultValue and return
 * defaultValue when nothing fits.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/******************************************************************************
 * Delegated Properties (Non-Suspend)
 *****************************************************************************/

/**
 * Property delegate for both encrypted and plaintext usage:
 *   1) encrypted values are serialized to JSON, encrypted with the keystore
 *      and stored as ciphertext
 *   2) plaintext values are stored directly in DataStore
 */
inline operator fun <reified T> KVault.invoke(
    defaultValue: T,
    key: String? = null,
    encrypted: Boolean = true
): ReadWriteProperty<Any?, T> {
    return object : ReadWriteProperty<Any?, T> {
        /**
         * Each delegate object holds its own lastWrite, so reads and writes wait only for writes
         * to this same property, never for writes to other properties.
         */
        private var lastWrite: Job? = null

        /**
         * runBlocking holds the caller's thread, including the main thread, until the pending
         * write and the read have both finished.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = runBlocking {
            lastWrite?.join()
            val actualKey = key ?: property.name
            if (encrypted) {
                // ENCRYPTED PATH
                val encryptedBytes = loadEncryptedData(actualKey) ?: return@runBlocking defaultValue
                try {
                    // Use the namespaced key alias to retrieve the same ciphertext
                    val alias = "eu.prirero.kvault.$actualKey"
                    val decryptedBytes = decryptWithKeystore(alias, encryptedBytes)
                    val decryptedJson = decryptedBytes.decodeToString()
                    // The JSON is decoded as T; a stored value of another shape throws and also
                    // ends in the default.
                    return@runBlocking json.decodeFromString(decryptedJson)
                } catch (e: Exception) {
                    // If something fails (tampering, etc.), fallback
                    defaultValue
                }
            } else {
                // PLAINTEXT PATH => read DataStore key
                val dsKey: Preferences.Key<Any> = when (defaultValue) {
                    is String  -> stringPreferencesKey(actualKey)
                    is Int     -> intPreferencesKey(actualKey)
                    is Long    -> longPreferencesKey(actualKey)
                    is Float   -> floatPreferencesKey(actualKey)
                    is Double  -> doublePreferencesKey(actualKey)
                    is Boolean -> booleanPreferencesKey(actualKey)
                    else       -> stringPreferencesKey(actualKey)
                } as Preferences.Key<Any>

                // The preference key type comes from defaultValue's runtime type, and only the
                // first emission of the data flow is read, giving the current snapshot.
                return@runBlocking dataStore.data
                    .map { prefs ->
                        val storedValue = prefs[dsKey]
                        // Branches go by the default's type, not the stored one: setValue writes a
                        // Long that fits in an Int as an Int under the same key name, so the Int
                        // and Long cases accept both forms.
                        when (defaultValue) {
                            is Boolean -> (storedValue as? Boolean ?: defaultValue) as T
                            is Int     -> {
                                // Accept an Int, or a Long that fits in an Int.
                                when (storedValue) {
                                    is Int -> storedValue as T
                                    is Long -> {
                                        // For example, a stored 42L reads back as 42, while
                                        // 5_000_000_000L exceeds Int.MAX_VALUE (2147483647) and
                                        // yields the default.
                                        if (storedValue in Int.MIN_VALUE..Int.MAX_VALUE) {
                                            storedValue.toInt() as T
                                        } else {
                                            defaultValue
                                        }
                                    }
                                    else -> defaultValue
                                }
                            }
                            is Long    -> {
                                // Accept a Long, or an Int converted to Long.
                                when (storedValue) {
                                    is Long -> storedValue as T
                                    is Int -> storedValue.toLong() as T
                                    else -> defaultValue
                                }
                            }
                            is Float   -> (storedValue as? Float ?: defaultValue) as T
                            is String  -> (storedValue as? String ?: defaultValue) as T
                            is Double  -> (storedValue as? Double ?: defaultValue) as T
                            else       -> {
                                // Any other type is kept as a JSON string, so a missing or
                                // undecodable string falls back to the default.
                                val rawString = storedValue as? String
                                if (rawString == null) {
                                    defaultValue
                                } else {
                                    try {
                                        json.decodeFromString<T>(rawString)
                                    } catch (e: Exception) {
                                        defaultValue
                                    }
                                }
                            }
                        }
                    }
                    .first()
            }
        }

        /**
         * Each write starts after the previous one ends, so quick writes to one key land in order.
         */
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val actualKey = key ?: property.name
            // The write is launched on a background scope; the next write and read wait for it.
            val previousWrite = lastWrite
            // Every write builds a fresh scope with a SupervisorJob tied to no lifecycle; join on
            // a failed earlier job returns without throwing, so one failed write does not stop
            // later writes.
            lastWrite = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                previousWrite?.join()
                if (encrypted) {
                    // ENCRYPTED PATH => store ciphertext
                    val jsonRep = json.encodeToString(value)
                    val plainBytes = jsonRep.encodeToByteArray()

                    // Use the namespaced key alias for unique encryption keys.
                    val alias = "eu.prirero.kvault.$actualKey"
                    // The ciphertext is stored under the plain key, while only the keystore alias
                    // carries the namespace prefix.
                    val ciphertext = encryptWithKeystore(alias, plainBytes)
                    storeEncryptedData(actualKey, ciphertext)
                } else {
                    // PLAINTEXT PATH => store in DataStore
                    val dsKey: Preferences.Key<Any> = when (value) {
                        is String  -> stringPreferencesKey(actualKey)
                        is Int     -> intPreferencesKey(actualKey)
                        is Long    -> {
                            // If the long value fits in an Int, use the Int key.
                            if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                                // For example, 42L goes under an Int key, and 3_000_000_000L goes
                                // under a Long key at the next branch.
                                intPreferencesKey(actualKey)
                            } else {
                                longPreferencesKey(actualKey)
                            }
                        }
                        is Float   -> floatPreferencesKey(actualKey)
                        is Double  -> doublePreferencesKey(actualKey)
                        is Boolean -> booleanPreferencesKey(actualKey)
                        else       -> stringPreferencesKey(actualKey)
                    } as Preferences.Key<Any>

                    // The order of the branches matters: Int and Long must match before Number,
                    // which then passes Float and Double through unchanged.
                    val storingValue: Any = when (value) {
                        is Boolean -> value
                        is Int     -> value
                        is Long    -> {
                            if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                                value.toInt()
                            } else {
                                value
                            }
                        }
                        is Number  -> value  // covers Float, Double, etc.
                        is String  -> value
                        else       -> json.encodeToString(value)
                    }

                    // Update the DataStore with the new value.
                    dataStore.updateData { currentPrefs ->
                        currentPrefs.toMutablePreferences().apply {
                            // updateData performs an atomic read-modify-write on a copy of the
                            // current preferences, so other keys are kept and only this key is
                            // replaced.
                            this[dsKey] = storingValue
                        }
                    }

                }
            }
        }
    }
}
