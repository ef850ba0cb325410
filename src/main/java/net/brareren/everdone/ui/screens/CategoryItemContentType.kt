package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.CategorySummary

// Maps a list index to the content type of the category at that position.
internal class CategoryItemContentType(
    private val contentType: (CategorySummary) -> Any?,
    private val items: List<CategorySummary>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so items must be the same list the
     * rows are built from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
