package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import eu.prirero.lib.kvault.KVault
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

@Serializable
data class Settings(val theme: String, val size: Int)

/** Polls [read] until it returns [expected]: KSafe writes in the background. */
fun <T> awaitValue(expected: T, read: () -> T): T {
    val deadline = System.currentTimeMillis() + 5_000
    var last = read()
    while (last != expected && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        last = read()
    }
    return last
}

class KSafeComposeTest {
    private val ksafe = KSafe()
    private val failOnError: (Throwable) -> Unit = { throw AssertionError(it) }

    @BeforeTest
    fun clear() = runBlocking { KVault().clearAll() }

    @Test
    fun mutableStateSavesEachChangeAndSnapsBackOnFailure() {
        var count by ksafe.mutableStateOf(0, key = "count")
        count = 5
        assertEquals(5, awaitValue(5) { ksafe.getDirect("count", 0) })
        val fresh by ksafe.mutableStateOf(0, key = "count")
        assertEquals(5, fresh)

        var ratio by ksafe.mutableStateOf(1.5, key = "ratio", mode = KSafeWriteMode.Encrypted)
        ratio = Double.NaN
        assertEquals(1.5, awaitValue(1.5) { ratio })
    }

    @Test
    fun rememberedStateReadsSavesAndObserves() {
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

            ksafe.putDirect("clicks", 10, KSafeWriteMode.Plain, failOnError)
            assertTrue(awaitFrames { shown == 10 })
        }
    }

    @Test
    fun readerAndWriterObjectsReachTheStore() = runBlocking {
        val settings = Settings("dark", 12)
        DirectWriter(ksafe, KSafeWriteMode.Plain)("count", 7) { throw AssertionError(it) }
        DirectWriter(ksafe, KSafeWriteMode.Encrypted)("settings", settings) { throw AssertionError(it) }

        assertEquals(7, awaitValue(7) { DirectReader(ksafe, 0)("count") })
        assertEquals(settings, awaitValue(settings) { DirectReader(ksafe, Settings("", 0))("settings") })
        assertEquals(7, FlowReader(ksafe, 0)("count").first())
        assertEquals(settings, FlowReader(ksafe, Settings("", 0))("settings").first())
    }

    @Test
    fun storageHealsAColdStartOnlyWhileNothingWasChangedHere() = runBlocking {
        val saved = mutableListOf<Int>()
        val healed = KSafeComposeState(0, saver = { saved += it }, policy = structuralEqualityPolicy())
        healed.observeFromStorage(flowOf(9), coldStart = true, hasScope = false)
        assertEquals(9, healed.value)
        assertEquals(9, healed.lastSyncedValue)
        assertEquals(emptyList(), saved)

        val changed = KSafeComposeState(0, saver = { saved += it }, policy = structuralEqualityPolicy())
        changed.value = 1
        changed.writeTokenInFlight()
        changed.observeFromStorage(flowOf(9), coldStart = true, hasScope = false)
        assertEquals(1, changed.value)
    }

    @Test
    fun onlyTheNewestWriteIsReconciled() {
        val state = KSafeComposeState(0, saver = {}, policy = structuralEqualityPolicy())
        val overtaken = state.writeTokenInFlight()
        val newest = state.writeTokenInFlight()
        state.reconcileAfterFailedPersist(overtaken, 7)
        assertEquals(0, state.value)
        state.reconcileAfterFailedPersist(newest, 8)
        assertEquals(8, state.value)
        assertEquals(8, state.lastSyncedValue)
    }

    @Test
    fun legacyReadDurableFallsBackWhereTheDefaultIsRead() {
        val read = legacyReadDurable({ key -> if (key == "set") 5 else 0 }, structuralEqualityPolicy(), 0)
        assertEquals(5, read("set", 9))
        assertEquals(9, read("unset", 9))
    }
}
