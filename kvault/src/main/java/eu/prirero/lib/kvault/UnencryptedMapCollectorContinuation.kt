/*
 * Resumes UnencryptedMapCollector.emit after a suspension. It keeps the resumption result, marks
 * label, and calls emit again with itself so emit can read label, result and savedValue.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package eu.prirero.lib.kvault

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Custom continuation to handle state across suspensions
internal class UnencryptedMapCollectorContinuation(
    private val owner: UnencryptedMapCollector<*>,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR keeps the state bits already in label and only adds the sign bit.
        this.label = this.label or Int.MIN_VALUE
        return (owner::emit as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }

    var result: Any? = null
    var label = 0
    var savedValue: Any? = null
}
