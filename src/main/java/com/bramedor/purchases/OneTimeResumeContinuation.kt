package com.bramedor.purchases

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

// Forwards only the first resume to the wrapped continuation; later ones are only logged.
class OneTimeResumeContinuation<T>(private val originalContinuation: Continuation<T>) :
    Continuation<T> {

    /**
     * Guards against a second resume, which would throw on the wrapped continuation.
     */
    private var resumed = false

    override val context: CoroutineContext
        get() = originalContinuation.context

    override fun resumeWith(result: Result<T>) {
        if (!resumed) {
            resumed = true
            // Only the first result reaches the coroutine; later results are dropped.
            originalContinuation.resumeWith(result)
        } else {
            DebugLog.w(this::class.java.simpleName + "@" + Integer.toHexString(hashCode()), "Already resumed")
        }
    }
}
