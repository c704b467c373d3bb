package eu.prirero.lib.ksafe

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import eu.prirero.lib.kvault.EncryptedMapFlow
import eu.prirero.lib.kvault.KVault
import eu.prirero.lib.kvault.UnencryptedMapFlow
import eu.prirero.lib.kvault.UnencryptedValueFlow
import eu.prirero.lib.kvault.decodeBase64
import eu.prirero.lib.kvault.deleteKeyEdit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.serializer

/**
 * The untyped calls behind [KSafe], with the vault's own rules: an encrypted entry wins over the
 * plain one, and a plain write removes the key's encrypted entry so that reads see the newest
 * write.
 */
@Suppress("UNCHECKED_CAST")
class KSafeCore internal constructor(private val vault: KVault) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // One lane keeps the writes in the order they were made.
    private val writeLane = Dispatchers.IO.limitedParallelism(1)

    // DataStore's data flow can miss a write made while a new collection of it starts, so the
    // observers share one collection that starts with this core.
    private val snapshots = vault.dataStore.data.shareIn(scope, SharingStarted.Eagerly, replay = 1)

    /** Blocks for the current value of [key]: the first value of a fresh read of the store. */
    fun <T> getDirectRaw(key: String, defaultValue: Any?, serializer: KSerializer<T>): T =
        runBlocking { valuesOf(vault.dataStore.data, key, defaultValue, serializer).first() }

    /** Returns at once; the write runs in the background and any failure goes to [onWriteFailed]. */
    fun <T> putDirectRaw(
        key: String,
        value: T,
        mode: KSafeWriteMode,
        serializer: KSerializer<T>,
        onWriteFailed: (Throwable) -> Unit
    ) {
        scope.launch(writeLane) {
            try {
                val typed = resolve(serializer, value)
                if (mode == KSafeWriteMode.Encrypted) {
                    val plaintext = vault.json.encodeToString(typed, value).encodeToByteArray()
                    vault.storeEncryptedData(key, vault.encryptWithKeystore(ALIAS_PREFIX + key, plaintext))
                } else {
                    // The key type as KVault.putUnencrypted chooses it: a Long that fits is an Int.
                    val entry = when (value) {
                        is Int -> intPreferencesKey(key) to value
                        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) intPreferencesKey(key) to value.toInt()
                            else longPreferencesKey(key) to value
                        is Boolean -> booleanPreferencesKey(key) to value
                        is Float -> floatPreferencesKey(key) to value
                        is Double -> doublePreferencesKey(key) to value
                        is String -> stringPreferencesKey(key) to value
                        else -> stringPreferencesKey(key) to vault.json.encodeToString(typed, value)
                    }
                    vault.dataStore.edit {
                        deleteKeyEdit(it, vault.encryptedPrefKey(key))
                        it += entry
                    }
                }
            } catch (e: Exception) {
                onWriteFailed(e)
            }
        }
    }

    /** The current value of [key], then each change. */
    fun <T> getFlowRaw(key: String, defaultValue: Any?, serializer: KSerializer<T>): Flow<T> =
        valuesOf(snapshots, key, defaultValue, serializer).distinctUntilChanged()

    private fun <T> valuesOf(
        snapshots: Flow<Preferences>,
        key: String,
        defaultValue: Any?,
        serializer: KSerializer<T>
    ): Flow<T> {
        val typed = resolve(serializer, defaultValue)
        val stringKey = stringPreferencesKey(key)
        return snapshots.map { snapshot ->
            // Both entries are read from the same snapshot, so one write is seen whole.
            val source = flowOf(snapshot)
            val encrypted = EncryptedMapFlow(source, vault, key).first()
            when {
                encrypted != null -> try {
                    val plaintext = vault.decryptWithKeystore(ALIAS_PREFIX + key, decodeBase64(encrypted))
                    vault.json.decodeFromString(typed, plaintext.decodeToString())
                } catch (_: Exception) {
                    defaultValue as T
                }
                // No type to go by: the plain value is JSON text, as the collectors' last branch reads it.
                defaultValue == null -> snapshot[stringKey]?.let {
                    try { vault.json.decodeFromString(typed, it) } catch (_: Exception) { null }
                } as T
                isContextual(serializer) ->
                    UnencryptedMapFlow(source, stringKey as Preferences.Key<Any>, defaultValue, vault).first() as T
                else -> UnencryptedValueFlow(source, stringKey, defaultValue, vault, typed as KSerializer<Any>).first() as T
            }
        }
    }

    /** A serializer with no concrete type gives way to the one of [sample]'s runtime class. */
    private fun <T> resolve(serializer: KSerializer<T>, sample: Any?): KSerializer<T> =
        if (isContextual(serializer) && sample != null) serializer(sample.javaClass) as KSerializer<T> else serializer

    private fun isContextual(serializer: KSerializer<*>) = serializer.descriptor.kind == SerialKind.CONTEXTUAL

    private companion object {
        const val ALIAS_PREFIX = "eu.prirero.kvault."
    }
}
