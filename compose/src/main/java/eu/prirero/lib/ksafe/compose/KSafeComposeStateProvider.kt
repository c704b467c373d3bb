/*
 * Turns a set of storage callbacks into a Compose state delegate for properties declared with
 * `by`. The primary constructor takes every callback. The two secondary constructors accept
 * narrower callback shapes and adapt them to the primary one. On delegation, provideDelegate
 * resolves one storage key, binds each callback to that key inside remembered lambdas, and passes
 * them to rememberKSafeStateImpl with the default value, mutation policy and observation flag.
 */
package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KProperty

/**
 * Type-specific property provider that produces a [KSafeComposeState] on `by` delegation.
 */
class KSafeComposeStateProvider<T> @PublishedApi internal constructor(
    private val explicitKey: String?,
    private val defaultValue: T,
    private val observeExternalChanges: Boolean,
    private val policy: SnapshotMutationPolicy<T>,
    private val instanceKey: Any?,
    private val modeKey: Any?,
    private val readInitial: (key: String) -> T,
    private val readDurable: (key: String, defaultValue: T) -> T,
    private val writeValue: (key: String, newValue: T, onError: (Throwable) -> Unit) -> Unit,
    private val flowProvider: (key: String) -> Flow<T>,
) {
    /**
     * This form takes no readDurable callback; one is built by legacyReadDurable from readInitial,
     * policy and defaultValue, so callers supply only a single read function.
     */
    @PublishedApi
    internal constructor(
        explicitKey: String?,
        defaultValue: T,
        observeExternalChanges: Boolean,
        policy: SnapshotMutationPolicy<T>,
        instanceKey: Any?,
        modeKey: Any?,
        readInitial: (key: String) -> T,
        writeValue: (key: String, newValue: T, onError: (Throwable) -> Unit) -> Unit,
        flowProvider: (key: String) -> Flow<T>,
    ) : this(
        explicitKey = explicitKey,
        defaultValue = defaultValue,
        observeExternalChanges = observeExternalChanges,
        policy = policy,
        instanceKey = instanceKey,
        modeKey = modeKey,
        readInitial = readInitial,
        readDurable = legacyReadDurable(readInitial, policy, defaultValue),
        writeValue = writeValue,
        flowProvider = flowProvider,
    )

    /**
     * This form accepts a two-argument writer. The adapter drops the third argument, so a failure
     * handler passed by the state is never handed to this writer.
     */
    @PublishedApi
    internal constructor(
        explicitKey: String?,
        defaultValue: T,
        observeExternalChanges: Boolean,
        policy: SnapshotMutationPolicy<T>,
        instanceKey: Any?,
        modeKey: Any?,
        readInitial: (key: String) -> T,
        writeValue: (key: String, newValue: T) -> Unit,
        flowProvider: (key: String) -> Flow<T>,
    ) : this(
        explicitKey = explicitKey,
        defaultValue = defaultValue,
        observeExternalChanges = observeExternalChanges,
        policy = policy,
        instanceKey = instanceKey,
        modeKey = modeKey,
        readInitial = readInitial,
        readDurable = legacyReadDurable(readInitial, policy, defaultValue),
        writeValue = { key, newValue, _ -> writeValue(key, newValue) },
        flowProvider = flowProvider,
    )

    @Composable
    operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): KSafeComposeState<T> {
        // An explicit key takes precedence. With a null explicitKey, `val theme by provider`
        // stores under "theme".
        val resolvedKey = explicitKey ?: property.name
        // Stabilize closures across recompositions so the same provider and key
        // keep handing the same lambda instances to rememberKSafeStateImpl.
        val stableReadInitial = remember(this, resolvedKey) { { readInitial(resolvedKey) } }
        // The fallback given at call time becomes readDurable's defaultValue, so the state can
        // choose the default per read rather than using this provider's defaultValue.
        val stableReadDurable =
            remember(this, resolvedKey) { { fallback: T -> readDurable(resolvedKey, fallback) } }
        // The state supplies only the new value and its failure handler; the key is already bound
        // here.
        val stableWriteValue = remember(this, resolvedKey) {
            { newValue: T, onWriteFailed: (Throwable) -> Unit ->
                writeValue(resolvedKey, newValue, onWriteFailed)
            }
        }
        // The flow is obtained only when the state invokes this lambda, not while this remember
        // block runs.
        val stableFlowProvider =
            remember(this, resolvedKey) { { flowProvider(resolvedKey) } }
        // A new provider instance or a different resolved key produces fresh lambdas, because both
        // are the remember keys above.
        return rememberKSafeStateImpl(
            key = resolvedKey,
            instanceKey = instanceKey,
            modeKey = modeKey,
            defaultValue = defaultValue,
            observeExternalChanges = observeExternalChanges,
            policy = policy,
            readInitial = stableReadInitial,
            readDurable = stableReadDurable,
            writeValue = stableWriteValue,
            flowProvider = stableFlowProvider,
        )
    }
}
