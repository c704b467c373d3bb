/*
 * Turns each Preferences snapshot into a typed value for one key. The conversion is chosen by the
 * runtime type of the default value. Primitives and strings are read directly, and other types are
 * decoded from a stored JSON string with the vault's json instance.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.DeserializationStrategy

internal class UnencryptedValueCollector<T : Any>(
    private val collector: FlowCollector<T>,
    private val preferencesKey: Preferences.Key<*>,
    private val defaultValue: T,
    private val vault: KVault,
    private val deserializer: DeserializationStrategy<T>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key is typed Key<*>, so the raw stored value may be of any type and each branch
        // checks it.
        val storedValue = value[preferencesKey]
        // A Long read for an Int default is narrowed only if it fits, so 5L becomes 5 and
        // 3000000000L gives the default. A missing or non-string entry in the JSON branch emits
        // the default at once and returns.
        val result: Any = when (defaultValue) {
            is Boolean -> (storedValue as? Boolean) ?: defaultValue
            is Int -> when (storedValue) {
                is Int -> storedValue
                is Long -> if (storedValue in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) storedValue.toInt() else defaultValue
                else -> defaultValue
            }
            is Long -> when (storedValue) {
                is Long -> storedValue
                is Int -> storedValue.toLong()
                else -> defaultValue
            }
            is Float -> (storedValue as? Float) ?: defaultValue
            is String -> (storedValue as? String) ?: defaultValue
            is Double -> (storedValue as? Double) ?: defaultValue
            else -> {
                // Other types are stored as JSON strings
                val jsonString = storedValue as? String ?: return collector.emit(defaultValue)
                // Any Exception from decoding is caught, so a malformed stored string yields the
                // default instead of ending the flow.
                try {
                    vault.json.decodeFromString(deserializer, jsonString)
                } catch (_: Exception) {
                    defaultValue
                }
            }
        }
        // The unchecked cast relies on each branch producing either the default or a value of the
        // default's type.
        @Suppress("UNCHECKED_CAST")
        collector.emit(result as T)
    }
}
