/*
 * Adapts an item-based contentType function into an index-based one over a fixed achievement list.
 */
package net.brareren.everdone

import net.brareren.everdone.domain.AchievementWithDetails

internal class LoreContentTypeAt(
                    private val contentType: (Any?) -> Any?,
                    private val items: List<AchievementWithDetails>,
                ) : (Int) -> Any? {
                    /**
                     * The index must lie within items, or the lookup throws.
                     */
                    override fun invoke(index: Int): Any? = contentType(items[index])
                }
