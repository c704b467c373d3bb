package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer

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
     * The serializer comes from the declared type Any?, not from defaultValue's class, so typed
     * defaults do not change it.
     */
    override fun invoke(resolvedKey: String): Flow<Any?> {
        return ksafe.core.getFlowRaw(resolvedKey, defaultValue, serializer<Any?>())
    }
}
