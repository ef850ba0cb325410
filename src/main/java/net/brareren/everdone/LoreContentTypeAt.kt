package net.brareren.everdone

import net.brareren.everdone.data.AchievementEntity

private class LoreContentTypeAt(
                    private val contentType: (Any?) -> Any?,
                    private val items: List<AchievementEntity>,
                ) : (Int) -> Any? {
                    /**
                     * contentType receives the element itself; an out-of-range index throws.
                     */
                    override fun invoke(index: Int): Any? = contentType(items[index])
                }
