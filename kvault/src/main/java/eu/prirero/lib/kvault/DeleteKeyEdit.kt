/*
 * Removes one string-typed key from the given mutable preferences and leaves other entries
 * untouched.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun deleteKeyEdit(
    preferences: MutablePreferences,
    dataKey: Preferences.Key<String>
) {
    preferences.remove(dataKey)
}
