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
public class DirectReader(
    private val ksafe: KSafe,
    private val defaultValue: Any?,
) : (String) -> Any? {
    override fun invoke(resolvedKey: String): Any? {
        // Each call reads with the default fixed at construction; the serializer is resolved for
        // Any?, not the stored value's class.
        return ksafe.core.getDirectRaw(resolvedKey, defaultValue, ContextualSerializer(Any::class).nullable)
    }
}
