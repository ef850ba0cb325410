package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.SkillEntity

class TaxonomySkillItemContentType(
    private val contentType: (SkillEntity) -> Any?,
    private val items: List<SkillEntity>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
