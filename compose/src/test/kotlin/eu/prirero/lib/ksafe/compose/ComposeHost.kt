/*
 * Hosts a composition with no UI for tests: a Recomposer driven by a BroadcastFrameClock
 * recomposes content whose changes are applied to nothing. hostComposition sets the content and
 * runs the test block on a ComposeHost. It then disposes the composition and stops the Recomposer,
 * even when the block throws. awaitFrames lets the block push snapshot changes and frames until a
 * condition holds.
 */
package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** A composition with no UI: changes are applied to nothing. */
private class NoOpApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

class ComposeHost(private val scope: CoroutineScope, private val clock: BroadcastFrameClock, recomposer: Recomposer) {
    val composition = Composition(NoOpApplier(), recomposer)

    /** Sends frames until [condition] holds, as a UI host would after a state change. */
    suspend fun awaitFrames(condition: () -> Boolean): Boolean {
        // The loop gives up after five seconds and returns the condition's last result, so callers
        // assert on it instead of hanging.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Apply notifications are sent first so that state written in the global snapshot
            // marks the composition invalid, and the frame that follows recomposes it.
            Snapshot.sendApplyNotifications()
            clock.sendFrame(System.nanoTime())
            delay(10)
        }
        return condition()
    }
}

/** Runs [block] with a Recomposer and one Composition, then disposes both. */
fun hostComposition(content: @Composable () -> Unit, block: suspend ComposeHost.() -> Unit) = runBlocking {
    val clock = BroadcastFrameClock()
    val recomposer = Recomposer(coroutineContext + clock)
    // The Recomposer runs in a child of runBlocking, so runner.join in the finally block waits for
    // it to end after cancel.
    val runner = launch(clock) { recomposer.runRecomposeAndApplyChanges() }
    val host = ComposeHost(this, clock, recomposer)
    host.composition.setContent(content)
    try {
        host.block()
    } finally {
        host.composition.dispose()
        recomposer.cancel()
        runner.join()
    }
}
