/*
 * Adapts a Preferences flow into a flow of typed values for one key by wrapping each collector in
 * an UnencryptedMapCollector that carries the given default.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow adapters for unencrypted storage
internal class UnencryptedMapFlow<T : Any>(
    private val source: Flow<Preferences>,
    private val preferencesKey: Preferences.Key<Any>,
    private val defaultValue: T,
    private val vault: KVault
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        source.collect(UnencryptedMapCollector(collector, preferencesKey, defaultValue, vault))
    }
}
