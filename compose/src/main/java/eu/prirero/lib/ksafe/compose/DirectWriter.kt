package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Lambda replacement for inline [KSafe.putDirect].
 *
 * @param ksafe The KSafe instance whose core provides `putDirectRaw`.
 * @param mode Write mode passed to `putDirectRaw`.
 * @param resolvedKey Storage key.
 * @param newValue Value to store.
 * @param onWriteFailed Callback passed to `putDirectRaw`.
 */
public class DirectWriter(
    private val ksafe: KSafe,
    private val mode: KSafeWriteMode,
) : (String, Any?, (Any?) -> Unit) -> Unit {
    override fun invoke(resolvedKey: String, newValue: Any?, onWriteFailed: (Any?) -> Unit) {
        // The write mode is fixed when the writer is built, and onWriteFailed is passed through
        // unchanged to putDirectRaw.
        ksafe.core.putDirectRaw(resolvedKey, newValue, mode, ContextualSerializer(Any::class).nullable, onWriteFailed)
    }
}
