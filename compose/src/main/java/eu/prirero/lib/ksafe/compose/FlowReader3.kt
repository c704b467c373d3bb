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
public class FlowReader3(
    private val ksafe: KSafe,
    private val defaultValue: Any?,
) : (String) -> Flow<Any?> {
    /**
     * The serializer comes from the declared type Any? and has no concrete type, so the core
     * resolves it from defaultValue's class.
     */
    override fun invoke(resolvedKey: String): Flow<Any?> {
        return ksafe.core.getFlowRaw(resolvedKey, defaultValue, ContextualSerializer(Any::class).nullable)
    }
}
