package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.SnapshotMutationPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

/**
 * Creates a [PropertyDelegateProvider] that lazily initializes a [KSafeComposeState] delegate.
 */
@PublishedApi
internal inline fun <reified T> composeStateDelegateProvider(
    key: String?,
    ksafe: KSafe,
    defaultValue: T,
    policy: SnapshotMutationPolicy<T>,
    scope: CoroutineScope?,
    mode: KSafeWriteMode,
): PropertyDelegateProvider<Any?, KSafeComposeState<T>> =
    object : PropertyDelegateProvider<Any?, KSafeComposeState<T>> {

        override fun provideDelegate(thisRef: Any?, property: KProperty<*>): KSafeComposeState<T> {
            // Without an explicit key, renaming the property changes the storage key.
            val actualKey = key ?: property.name
            val initialValue = ksafe.getDirect(actualKey, defaultValue)

            // lateinit lets the saver closure refer to the state before it exists; the saver only
            // runs once the state is built below, so the reference is always set by then.
            lateinit var composeState: KSafeComposeState<T>

            // 1. UI -> Storage: Automatically save when .value is set or mutated
            val saver: (T) -> Unit = { newValueToSave ->
                val writeToken = composeState.writeTokenInFlight()
                val reconcile = { e: Throwable ->
                    println("KSafe: Failed to save value for key '$actualKey': ${e.message}")
                    // The write didn't land. Snap the delegate back to whatever
                    // storage already holds so the UI can't show a phantom value.
                    composeState.reconcileAfterFailedPersist(
                        writeToken,
                        ksafe.getDirect(actualKey, composeState.lastSyncedValue)
                    )
                }
                try {
                    ksafe.putDirect(actualKey, newValueToSave, mode, reconcile)
                } catch (e: Exception) {
                    // A synchronous throw from putDirect goes through the same reconcile as an
                    // asynchronous failure, so both snap the UI back to storage.
                    reconcile(e)
                }
            }

            composeState = KSafeComposeState(initialValue = initialValue, saver = saver, policy = policy)

            // 2. Storage -> UI: Observe changes (Self-Healing). Without a scope,
            // observation only runs on a cold start, where the delegate is
            // still showing `defaultValue`.
            val coldStart = initialValue == defaultValue
            // Cold start is judged by equality, so a stored value equal to defaultValue also
            // counts as a cold start.
            if (scope != null || coldStart) {
                val healScope = scope ?: CoroutineScope(Dispatchers.Default)
                healScope.launch {
                    composeState.observeFromStorage(
                        flow = ksafe.getFlow(actualKey, defaultValue),
                        coldStart = coldStart,
                        hasScope = scope != null
                    )
                }
            }
            return composeState
        }
    }
