package net.brareren.everdone

/**
 * One shared instance whose result is null for any input.
 */
private object ProfileDefaultContentType : (Any?) -> Nothing? {
                            override fun invoke(item: Any?): Nothing? = null
                        }
