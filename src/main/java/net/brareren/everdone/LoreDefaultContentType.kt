package net.brareren.everdone

/**
 * Single shared instance returning null for every input item.
 */
internal object LoreDefaultContentType : (Any?) -> Nothing? {
                    override fun invoke(item: Any?): Nothing? = null
                }
