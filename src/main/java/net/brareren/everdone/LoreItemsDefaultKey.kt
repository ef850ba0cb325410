package net.brareren.everdone

/**
 * Single shared instance returning null for every input item.
 */
internal object LoreItemsDefaultKey : (Any?) -> Nothing? {
                    override fun invoke(p1: Any?): Nothing? = null
                }
