/*
 * Wraps a Preferences flow so that every collection passes through a new EncryptedMapCollector,
 * giving one nullable stored string per snapshot.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow adapters for encrypted storage
internal class EncryptedMapFlow(
    private val source: Flow<Preferences>,
    private val vault: KVault,
    private val key: String
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Nothing is read until a collector subscribes.
        source.collect(EncryptedMapCollector(collector, vault, key))
    }
}
