/*
 * Tests KSafe over a vault. Typed plain and encrypted writes read back, and a flow sees a later
 * write. A plain write overrides an earlier encrypted one, and a failed write reaches its callback
 * and leaves nothing stored. An untyped contextual serializer stores and reads values by their
 * runtime class in both modes.
 */
package eu.prirero.lib.ksafe

import eu.prirero.lib.kvault.KVault
import eu.prirero.lib.kvault.Profile
import eu.prirero.lib.kvault.awaitValue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.builtins.nullable

class KSafeTest {
    private val ksafe = KSafe(KVault())
    private val failOnError: (Throwable) -> Unit = { throw AssertionError(it) }

    @BeforeTest
    fun clear() = runBlocking { KVault().clearAll() }

    @Test
    fun writesReadsAndObservesOneKey(): Unit = runBlocking {
        ksafe.putDirect("plain", 7, KSafeWriteMode.Plain, failOnError)
        ksafe.putDirect("secret", Profile("ada", 36), KSafeWriteMode.Encrypted, failOnError)
        // putDirect returns before the write lands, so the reads are polled.
        assertEquals(7, awaitValue(7) { ksafe.getDirect("plain", 0) })
        assertEquals(Profile("ada", 36), awaitValue(Profile("ada", 36)) { ksafe.getDirect("secret", Profile("", 0)) })

        val flow = ksafe.getFlow("plain", 0)
        withTimeout(5_000) { flow.first { it == 7 } }
        ksafe.putDirect("plain", 8, KSafeWriteMode.Plain, failOnError)
        withTimeout(5_000) { flow.first { it == 8 } }
    }

    @Test
    fun plainWriteAfterEncryptedReadsBackPlain() {
        ksafe.putDirect("pin", 1, KSafeWriteMode.Encrypted, failOnError)
        // Both writes run in order on one lane. The plain write removes the encrypted entry, which
        // reads would otherwise prefer.
        ksafe.putDirect("pin", 2, KSafeWriteMode.Plain, failOnError)
        assertEquals(2, awaitValue(2) { ksafe.getDirect("pin", 0) })
    }

    @Test
    fun failedWriteReachesOnWriteFailed() {
        val failure = CompletableFuture<Throwable>()
        // The default Json refuses to encode NaN, so the write fails before anything is stored,
        // and the read falls back to 1.5.
        ksafe.putDirect("ratio", Double.NaN, KSafeWriteMode.Encrypted) { failure.complete(it) }
        failure.get(5, TimeUnit.SECONDS)
        assertEquals(1.5, ksafe.getDirect("ratio", 1.5))
    }

    @Test
    fun untypedSerializerStoresAndReadsByRuntimeClass() {
        // A contextual serializer has no concrete type, so each value is written and read with the
        // serializer of its runtime class. With a null default and nothing stored, the read gives
        // null.
        val untyped = ContextualSerializer(Any::class).nullable
        assertEquals(null, ksafe.core.getDirectRaw("missing", null, untyped))
        for (mode in KSafeWriteMode.entries) {
            ksafe.core.putDirectRaw("count-$mode", 5, mode, untyped, failOnError)
            ksafe.core.putDirectRaw("profile-$mode", Profile("eve", 30), mode, untyped, failOnError)
            assertEquals(5, awaitValue(5) { ksafe.core.getDirectRaw("count-$mode", 0, untyped) })
            assertEquals(Profile("eve", 30), awaitValue(Profile("eve", 30)) {
                ksafe.core.getDirectRaw("profile-$mode", Profile("", 0), untyped)
            })
        }
    }
}
