/*
 * Turns an item-based key function into an index lookup over a fixed list of profile achievements.
 */
package net.brareren.everdone

import net.brareren.everdone.data.AchievementEntity

                            private class ProfileItemKeyAt(
                                private val key: (Any?) -> Any?,
                                private val items: List<AchievementEntity>,
                            ) : (Int) -> Any? {
                                /**
                                 * An index outside items throws, and this key type allows a null
                                 * result.
                                 */
                                override fun invoke(index: Int): Any? = key(items[index])
                            }
