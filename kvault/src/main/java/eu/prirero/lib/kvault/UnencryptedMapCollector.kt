/*
 * Turns each Preferences snapshot into a typed value for one key, choosing the reading rule from
 * the runtime type of the default. Primitives are read directly, with Int and Long converted into
 * each other, while other types are decoded from a stored JSON string. A missing, mismatched or
 * undecodable value yields the default.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.serializer

internal class UnencryptedMapCollector<T : Any>(
    private val downstream: FlowCollector<T>,
    private val preferencesKey: Preferences.Key<Any>,
    private val defaultValue: T,
    private val vault: KVault
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val storedValue = value[preferencesKey]

        // For example, an Int default of 0 with 5L stored emits 5, but with 3_000_000_000L stored
        // it emits 0 because the value is outside the Int range.
        @Suppress("UNCHECKED_CAST")
        val result: T = when (defaultValue) {
            is Boolean -> (storedValue as? Boolean ?: defaultValue) as T
            is Int -> when (storedValue) {
                is Int -> storedValue as T
                // If a Long was stored, convert back when it fits into an Int
                is Long -> if (storedValue in Int.MIN_VALUE..Int.MAX_VALUE) storedValue.toInt() as T else defaultValue
                else -> defaultValue
            }
            is Long -> when (storedValue) {
                is Long -> storedValue as T
                is Int -> storedValue.toLong() as T
                else -> defaultValue
            }
            is Float -> (storedValue as? Float ?: defaultValue) as T
            is String -> (storedValue as? String ?: defaultValue) as T
            is Double -> (storedValue as? Double ?: defaultValue) as T
            else -> {
                // Fallback to JSON for unsupported types
                val s = storedValue as? String ?: return downstream.emit(defaultValue)
                try {
                    vault.json.decodeFromString(serializer(defaultValue.javaClass), s) as T
                } catch (e: Exception) {
                    // A decode failure yields the default rather than ending the flow with an
                    // exception.
                    defaultValue
                }
            }
        }
        downstream.emit(result)
    }
}
