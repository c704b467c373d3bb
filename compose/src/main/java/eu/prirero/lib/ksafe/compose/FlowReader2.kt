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
public class FlowReader2(
    private val ksafe: KSafe,
    private val defaultValue: Any?,
) : (String) -> Flow<Any?> {
    /**
     * Only the key varies per call; the default is fixed at construction, and the serializer is
     * always resolved for Any?.
     */
    override fun invoke(resolvedKey: String): Flow<Any?> {
        return ksafe.core.getFlowRaw(resolvedKey, defaultValue, ContextualSerializer(Any::class).nullable)
    }
}
