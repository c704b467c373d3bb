/*
 * Builds Compose states whose values are kept in a KSafe, either outside composition or remembered
 * inside it. On the remembered path, one KSafeComposeState is built for each key, KSafe instance
 * and write mode. Its saver takes a write token before each write, and on a failed write it puts
 * back the durable value through reconcileAfterFailedPersist. A launched effect then feeds storage
 * into the state: it follows every change, or it applies the first stored value once on a cold
 * start. legacyReadDurable derives a durable reader from a plain reader.
 */
package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlin.properties.PropertyDelegateProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * A Compose state kept in this KSafe, for use outside composition (e.g. in a view model):
 * `var count by ksafe.mutableStateOf(0)`.
 */
inline fun <reified T> KSafe.mutableStateOf(
    defaultValue: T,
    key: String? = null,
    policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(),
    scope: CoroutineScope? = null,
    mode: KSafeWriteMode = KSafeWriteMode.Plain,
): PropertyDelegateProvider<Any?, KSafeComposeState<T>> =
    mutableStateOf<T, T>(key = key, ksafe = this, defaultValue = defaultValue, policy = policy, scope = scope, mode = mode)

/**
 * A remembered Compose state kept in this KSafe, for use inside composition:
 * `var count by ksafe.rememberKSafeState(0)`.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> KSafe.rememberKSafeState(
    defaultValue: T,
    key: String? = null,
    mode: KSafeWriteMode = KSafeWriteMode.Plain,
    observeExternalChanges: Boolean = false,
    policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(),
): KSafeComposeStateProvider<T> = KSafeComposeStateProvider(
    explicitKey = key,
    defaultValue = defaultValue,
    observeExternalChanges = observeExternalChanges,
    policy = policy,
    instanceKey = this,
    modeKey = mode,
    readInitial = DirectReader(this, defaultValue) as (String) -> T,
    readDurable = DirectReaderWithFallback(this) as (String, T) -> T,
    writeValue = DirectWriter(this, mode) as (String, T, (Throwable) -> Unit) -> Unit,
    flowProvider = FlowReader(this, defaultValue) as (String) -> Flow<T>,
)

/**
 * The state lives across recompositions while key, instanceKey and modeKey stay equal. A change to
 * any of them reads storage again through readInitial and builds a new state. The effect, which is
 * keyed on that state, restarts with it.
 */
@Composable
internal fun <T> rememberKSafeStateImpl(
    key: String,
    instanceKey: Any?,
    modeKey: Any?,
    defaultValue: T,
    observeExternalChanges: Boolean,
    policy: SnapshotMutationPolicy<T>,
    readInitial: () -> T,
    readDurable: (fallback: T) -> T,
    writeValue: (newValue: T, onWriteFailed: (Throwable) -> Unit) -> Unit,
    flowProvider: () -> Flow<T>,
): KSafeComposeState<T> {
    val state = remember(key, instanceKey, modeKey) {
        // The saver refers to the state it belongs to, so the variable is declared before the
        // constructor call that captures it. The saver runs only on a later assignment of value,
        // after state is set.
        lateinit var state: KSafeComposeState<T>
        state = KSafeComposeState(readInitial(), saver = { newValue ->
            val token = state.writeTokenInFlight()
            writeValue(newValue) { state.reconcileAfterFailedPersist(token, readDurable(state.lastSyncedValue)) }
        }, policy = policy)
        state
    }
    // A cold start is judged once per state. For example, with a default of 0 and an initial read
    // of 0, coldStart is true, and the effect applies the flow's first value, say 3. It skips that
    // value if a write token was taken meanwhile.
    val coldStart = remember(state) { policy.equivalent(state.value, defaultValue) }
    LaunchedEffect(state, observeExternalChanges) {
        // If the state neither observes nor starts cold, no flow is built and it keeps what
        // readInitial gave.
        if (observeExternalChanges || coldStart) state.observeFromStorage(flowProvider(), coldStart, observeExternalChanges)
    }
    return state
}

/** A durable reader for callers that give none: the stored value, or the fallback where none is stored. */
internal fun <T> legacyReadDurable(
    readInitial: (key: String) -> T,
    policy: SnapshotMutationPolicy<T>,
    defaultValue: T,
): (key: String, fallback: T) -> T = { key, fallback ->
    val stored = readInitial(key)
    if (policy.equivalent(stored, defaultValue)) fallback else stored
}
