package net.brareren.everdone.ai

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element carrying a callback invoked while a model is being checked. */
class AiProgressObserver(val checking: () -> Unit) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion Key lets callers read it via coroutineContext[AiProgressObserver].
     */
    companion object Key : CoroutineContext.Key<AiProgressObserver>
}
