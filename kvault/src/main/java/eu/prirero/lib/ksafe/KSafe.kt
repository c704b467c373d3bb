package eu.prirero.lib.ksafe

import eu.prirero.lib.kvault.KVault
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer

/**
 * A typed key-value store over a [KVault]: reads block, writes run in the background, and
 * [getFlow] observes one key. Each call forwards to [core] with the serializer of [T].
 */
class KSafe(vault: KVault = KVault()) {
    val core: KSafeCore = KSafeCore(vault)

    inline fun <reified T> getDirect(key: String, defaultValue: T): T =
        core.getDirectRaw(key, defaultValue, serializer<T>())

    inline fun <reified T> putDirect(
        key: String,
        value: T,
        mode: KSafeWriteMode,
        noinline onWriteFailed: (Throwable) -> Unit
    ) = core.putDirectRaw(key, value, mode, serializer<T>(), onWriteFailed)

    inline fun <reified T> getFlow(key: String, defaultValue: T): Flow<T> =
        core.getFlowRaw(key, defaultValue, serializer<T>())
}
