/*
 * Empties the given mutable preferences, removing every stored key.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearAllEdit(
    preferences: MutablePreferences
) {
    preferences.clear()
}
