/*
 * Tests the Compose bridge against the real store. A mutableStateOf delegate saves each change and
 * reverts when a write fails. A remembered state reads, saves and follows outside writes inside a
 * hosted composition, and the reader and writer objects reach the store. Other cases drive
 * KSafeComposeState directly: a cold-start value is applied only while no write token was taken,
 * only the newest failed write is reconciled, and legacyReadDurable falls back where the default
 * is read.
 */
package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import eu.prirero.lib.kvault.KVault
import eu.prirero.lib.kvault.Profile
import eu.prirero.lib.kvault.awaitValue
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class KSafeComposeTest {
    private val ksafe = KSafe()
    private val failOnError: (Throwable) -> Unit = { throw AssertionError(it) }

    /**
     * Each test starts from an empty store; every vault uses the same DataStore file.
     */
    @BeforeTest
    fun clear() = runBlocking { KVault().clearAll() }

    @Test
    fun mutableStateSavesEachChangeAndSnapsBackOnFailure() {
        var count by ksafe.mutableStateOf(0, key = "count")
        count = 5
        // The write runs in the background, so the read is polled until it shows 5.
        assertEquals(5, awaitValue(5) { ksafe.getDirect("count", 0) })
        // A second delegate on the same key reads storage afresh and finds the saved 5.
        val fresh by ksafe.mutableStateOf(0, key = "count")
        assertEquals(5, fresh)

        var ratio by ksafe.mutableStateOf(1.5, key = "ratio", mode = KSafeWriteMode.Encrypted)
        // The default Json encoder refuses NaN, so the encrypted write fails and the state snaps
        // back to 1.5.
        ratio = Double.NaN
        assertEquals(1.5, awaitValue(1.5) { ratio })
    }

    @Test
    fun rememberedStateReadsSavesAndObserves() {
        // The value is stored before composition, so the first read already shows 3.
        ksafe.putDirect("clicks", 3, KSafeWriteMode.Plain, failOnError)
        awaitValue(3) { ksafe.getDirect("clicks", 0) }
        var shown = -1
        var click: () -> Unit = {}
        hostComposition({
            var clicks by ksafe.rememberKSafeState(0, key = "clicks", observeExternalChanges = true)
            shown = clicks
            click = { clicks += 1 }
        }) {
            assertEquals(3, shown)
            click()
            assertTrue(awaitFrames { shown == 4 })
            assertEquals(4, awaitValue(4) { ksafe.getDirect("clicks", 0) })

            // This outside write reaches the shown value only because observeExternalChanges keeps
            // collecting the flow.
            ksafe.putDirect("clicks", 10, KSafeWriteMode.Plain, failOnError)
            assertTrue(awaitFrames { shown == 10 })
        }
    }

    @Test
    fun readerAndWriterObjectsReachTheStore(): Unit = runBlocking {
        val profile = Profile("ada", 36)
        DirectWriter(ksafe, KSafeWriteMode.Plain)("count", 7) { throw AssertionError(it) }
        DirectWriter(ksafe, KSafeWriteMode.Encrypted)("profile", profile) { throw AssertionError(it) }

        assertEquals(7, awaitValue(7) { DirectReader(ksafe, 0)("count") })
        assertEquals(profile, awaitValue(profile) { DirectReader(ksafe, Profile("", 0))("profile") })
        withTimeout(5_000) {
            FlowReader(ksafe, 0)("count").first { it == 7 }
            FlowReader(ksafe, Profile("", 0))("profile").first { it == profile }
        }
    }

    @Test
    fun storageHealsAColdStartOnlyWhileNothingWasChangedHere() = runBlocking {
        val saved = mutableListOf<Int>()
        val healed = KSafeComposeState(0, saver = { saved += it }, policy = structuralEqualityPolicy())
        // With no write token taken, the stored 9 replaces 0 and does not go through the saver, so
        // saved stays empty.
        healed.observeFromStorage(flowOf(9), coldStart = true, hasScope = false)
        assertEquals(9, healed.value)
        assertEquals(9, healed.lastSyncedValue)
        assertEquals(emptyList(), saved)

        val changed = KSafeComposeState(0, saver = { saved += it }, policy = structuralEqualityPolicy())
        changed.value = 1
        // The token marks a local write, so the stored 9 from the cold start is ignored and 1
        // stays.
        changed.writeTokenInFlight()
        changed.observeFromStorage(flowOf(9), coldStart = true, hasScope = false)
        assertEquals(1, changed.value)
    }

    @Test
    fun onlyTheNewestWriteIsReconciled() {
        val state = KSafeComposeState(0, saver = {}, policy = structuralEqualityPolicy())
        val overtaken = state.writeTokenInFlight()
        val newest = state.writeTokenInFlight()
        // The older token was overtaken by a newer one, so its failure leaves the value at 0.
        state.reconcileAfterFailedPersist(overtaken, 7)
        assertEquals(0, state.value)
        state.reconcileAfterFailedPersist(newest, 8)
        assertEquals(8, state.value)
        assertEquals(8, state.lastSyncedValue)
    }

    @Test
    fun legacyReadDurableFallsBackWhereTheDefaultIsRead() {
        // The reader gives the default 0 for every key but "set".
        val read = legacyReadDurable({ key -> if (key == "set") 5 else 0 }, structuralEqualityPolicy(), 0)
        assertEquals(5, read("set", 9))
        assertEquals(9, read("unset", 9))
    }
}
