/*
 * Resumes UnencryptedMapFlow.collect after a suspension. It stores the resumption result, marks
 * label, and calls collect again with itself so collect can read label and result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package eu.prirero.lib.kvault

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Custom continuation to handle state across suspensions
internal class UnencryptedMapContinuation(
    private val owner: UnencryptedMapFlow<*>,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR keeps the state bits already in label and only sets the sign bit.
        this.label = this.label or Int.MIN_VALUE
        return (owner::collect as (Any?, Continuation<Any?>) -> Any?)(null, this)
    }

    var result: Any? = null
    var label = 0
}
