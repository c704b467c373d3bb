package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Lambda replacement for inline [KSafe.getDirect] with an explicit fallback parameter.
 *
 * @param ksafe The KSafe instance whose core provides `getDirectRaw`.
 * @param fallback Default value passed to the direct lookup.
 * @param resolvedKey Storage key.
 */
public class DirectReaderWithFallback2(
    private val ksafe: KSafe,
) : (String, Any?) -> Any? {
    override fun invoke(resolvedKey: String, fallback: Any?): Any? {
        // The fallback is supplied per call rather than captured; the serializer is still resolved
        // for Any? on every lookup.
        return ksafe.core.getDirectRaw(resolvedKey, fallback, ContextualSerializer(Any::class).nullable)
    }
}
