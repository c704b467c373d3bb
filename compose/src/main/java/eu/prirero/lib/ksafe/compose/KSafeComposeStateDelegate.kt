package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.SnapshotMutationPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer
import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

/**
 * Delegate provider for KSafe mutableStateOf.
 *
 * This handles the async retrieval of the initial value from KSafe storage.
 *
 * @param key The storage key. If null, uses property name as key
 * @param ksafe The KSafe instance to use for storage operations
 * @param defaultValue Default value to return if key doesn't exist
 * @param policy The SnapshotMutationPolicy for the state (e.g., structuralEqualityPolicy())
 * @param scope CoroutineScope for async operations. If null, uses Dispatchers.Default
 * @param mode Write mode for the underlying [KSafe.putDirect] call.
 *   Pass [KSafeWriteMode.Encrypted] to encrypt values at rest.
 */
@PublishedApi
internal inline fun <reified T, D> mutableStateOf(
    key: String?,
    ksafe: KSafe,
    defaultValue: D,
    policy: SnapshotMutationPolicy<T>,
    scope: CoroutineScope?,
    mode: KSafeWriteMode
): PropertyDelegateProvider<Any?, KSafeComposeState<T>> = object : PropertyDelegateProvider<Any?, KSafeComposeState<T>> {

    /**
     * Called when the delegate is provided for a property.
     * Initializes KSafeComposeState, wiring the save callback to the provided KSafe instance.
     * If a scope is provided, or nothing is stored yet, launches a coroutine to load the value.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): KSafeComposeState<T> {
        // With a null key, renaming the property changes the storage key.
        val actualKey = key ?: property.name

        // Blocking read so the state holds a real value on first access. It yields defaultValue
        // when the key is absent.
        val initialBlockingValue = ksafe.core.getDirectRaw<T>(actualKey, defaultValue, serializer<T>())

        // Declare state first
        lateinit var composeState: KSafeComposeState<T>

        // The saver only runs after composeState is assigned below, so the lateinit read is safe.
        // The write token is taken before writing, so a failure reconciles only this write,
        // restoring the stored value or, if that is absent, lastSyncedValue.
        val saver: (Any?) -> Unit = { newValueToSave ->
            val writeToken = composeState.writeTokenInFlight()
            val handleFailure: (Throwable) -> Unit = { e ->
                println("KSafe: Failed to save value for key '$actualKey': ${e.message}")
                val persisted = ksafe.core.getDirectRaw<T>(actualKey, composeState.lastSyncedValue, serializer<T>())
                composeState.reconcileAfterFailedPersist(writeToken, persisted)
            }
            try {
                // SAFETY: Composite Upcasting
                // We cast Any? -> T. This is a compile-time cast.
                // Since T is a reified type with full generic arguments (e.g. List<String>),
                // the Serializer will verify element types at runtime.
                @Suppress("UNCHECKED_CAST")
                val validValue = newValueToSave as T
                ksafe.core.putDirectRaw(actualKey, validValue, mode, serializer<T>(), handleFailure)
            } catch (e: Exception) {
                // Cast errors and synchronous throws from putDirectRaw land here. Asynchronous
                // failures reach handleFailure as the callback above, and both paths reconcile the
                // same way.
                handleFailure(e)
            }
        }

        // Initialize state
        composeState = KSafeComposeState(
            initialValue = initialBlockingValue,
            saver = saver,
            policy = policy
        )

        // Determine if it is a new cold start to determine if we need to load from disk
        // If defaultValue is the same as what we got back, it means there was no existing value in storage
        val shouldLoadFromDisk = initialBlockingValue == defaultValue

        // If a scope is provided, launch the coroutine to observe changes.
        // If there is no scope provided and this is a new instance, auto-launch a scope
        // to ensure the state self-heals to the persisted value asynchronously.
        if (scope != null || shouldLoadFromDisk) {
            // A fallback scope is only reached when no scope was given and the blocking read
            // matched defaultValue.
            val actualScope = scope ?: CoroutineScope(Dispatchers.Default)

            // Launch coroutine to read the initial value and observe subsequent changes
            actualScope.launch {
                val flow = ksafe.core.getFlowRaw(actualKey, defaultValue, serializer<T>())

                // we still collect flow changes in case another thread/process updates the value
                composeState.observeFromStorage(flow, shouldLoadFromDisk, scope != null)
            }
        }

        // Returned at once with the blocking value, and later values arrive through the flow.
        return composeState
    }

}
