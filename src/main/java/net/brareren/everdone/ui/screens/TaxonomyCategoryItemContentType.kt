package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.CategoryEntity

class TaxonomyCategoryItemContentType(
    private val contentType: (CategoryEntity) -> Any?,
    private val items: List<CategoryEntity>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
