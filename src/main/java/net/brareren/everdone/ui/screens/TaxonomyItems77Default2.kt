package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.CategoryEntity

class TaxonomyItems77Default2(
    private val key: Function1<CategoryEntity, Any>,
    private val items: List<CategoryEntity>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
