package net.brareren.everdone

/**
 * One shared instance whose result is null for any input.
 */
private object ProfileItemsDefaultKey : (Any?) -> Nothing? {
                            override fun invoke(p1: Any?): Nothing? = null
                        }
