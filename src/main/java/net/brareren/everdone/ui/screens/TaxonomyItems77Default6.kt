package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.SkillEntity

class TaxonomyItems77Default6(
    private val key: Function1<SkillEntity, Any>,
    private val items: List<SkillEntity>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
