package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.builtins.nullable

/**
 * Lambda replacement for inline [KSafe.getFlow].
 *
 * @param ksafe The KSafe instance whose core provides `getFlowRaw`.
 * @param defaultValue Default value passed to the flow lookup.
 * @param resolvedKey Storage key.
 */
public class FlowReader(
    private val ksafe: KSafe,
    private val defaultValue: Any?,
) : (String) -> Flow<Any?> {
    override fun invoke(resolvedKey: String): Flow<Any?> {
        // The serializer is looked up for the static type Any? on every call, never from the
        // runtime class of stored values.
        return ksafe.core.getFlowRaw(resolvedKey, defaultValue, ContextualSerializer(Any::class).nullable)
    }
}
