/*
 * Exposes one preference key as a typed Flow. Each collection subscribes to the Preferences source
 * and passes every snapshot through an UnencryptedValueCollector, which emits the converted value
 * or the default.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.DeserializationStrategy

internal class UnencryptedValueFlow<T : Any>(
    private val source: Flow<Preferences>,
    private val preferencesKey: Preferences.Key<*>,
    private val defaultValue: T,
    private val vault: KVault,
    private val deserializer: DeserializationStrategy<T>
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        source.collect(UnencryptedValueCollector(collector, preferencesKey, defaultValue, vault, deserializer))
    }
}
