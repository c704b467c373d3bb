package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Lambda replacement for inline [KSafe.getDirect].
 *
 * @param ksafe The KSafe instance whose core provides `getDirectRaw`.
 * @param defaultValue Default value passed to the direct lookup.
 * @param resolvedKey Storage key.
 */
public class DirectReader2(
    private val ksafe: KSafe,
    private val defaultValue: Any?,
) : (String) -> Any? {
    override fun invoke(resolvedKey: String): Any? {
        // The default is captured once at construction, while the key varies per call and the
        // serializer always targets Any?.
        return ksafe.core.getDirectRaw(resolvedKey, defaultValue, ContextualSerializer(Any::class).nullable)
    }
}
