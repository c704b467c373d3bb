package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * A Compose [MutableState] kept in KSafe. A value set here that [policy] sees as new is shown and
 * handed to [saver]; a value that comes from storage is shown without saving it again.
 */
class KSafeComposeState<T>(
    initialValue: T,
    private val saver: (T) -> Unit,
    private val policy: SnapshotMutationPolicy<T>,
) : MutableState<T> {
    private val state = mutableStateOf(initialValue, policy)
    private val writeTokens = AtomicLong()

    /** The last value known to be in storage. */
    @Volatile
    var lastSyncedValue: T = initialValue
        private set

    override var value: T
        get() = state.value
        set(newValue) {
            if (policy.equivalent(state.value, newValue)) return
            state.value = newValue
            saver(newValue)
        }

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = { value = it }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }

    /** A token for the write about to start; a later call overtakes it. */
    fun writeTokenInFlight(): Long = writeTokens.incrementAndGet()

    /** Puts [value] back after the write of [token] failed, unless a newer write started since. */
    fun reconcileAfterFailedPersist(token: Long, value: T) {
        if (writeTokens.get() == token) applyFromStorage(value)
    }

    /**
     * Storage to UI. With a scope, follows every change of [flow] until the scope ends; without
     * one, applies the first stored value on a cold start and returns, unless the state was
     * changed here meanwhile.
     */
    suspend fun observeFromStorage(flow: Flow<T>, coldStart: Boolean, hasScope: Boolean) {
        if (hasScope) {
            flow.collect { applyFromStorage(it) }
        } else if (coldStart) {
            val stored = flow.first()
            if (writeTokens.get() == 0L) applyFromStorage(stored)
        }
    }

    private fun applyFromStorage(stored: T) {
        lastSyncedValue = stored
        state.value = stored
    }
}
