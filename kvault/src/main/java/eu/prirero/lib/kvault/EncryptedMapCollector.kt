/*
 * Turns each Preferences snapshot into the string stored under the key vault.encryptedPrefKey
 * derives from key, emitting null when that entry is absent.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class EncryptedMapCollector(
    private val downstream: FlowCollector<String?>,
    private val vault: KVault,
    private val key: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Get the encrypted value directly from preferences
        downstream.emit(value[vault.encryptedPrefKey(key)])
    }
}
