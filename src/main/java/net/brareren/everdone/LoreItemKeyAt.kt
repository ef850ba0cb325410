package net.brareren.everdone

import net.brareren.everdone.domain.AchievementWithDetails

// Resolves the key of the item at the given index.
                internal class LoreItemKeyAt(
                    private val key: (Any?) -> Any,
                    private val items: List<AchievementWithDetails>,
                ) : (Int) -> Any {
                    /**
                     * Index outside items throws IndexOutOfBoundsException; key receives the
                     * element, not the index.
                     */
                    override fun invoke(index: Int): Any = key(items[index])
                }
