package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.data.CategoryEntity

/**
 * Renames a category; returns the sibling whose name clashes, or null once renamed.
 */
internal class RenameTaxonomyCategoryAction(
    private val model: EverdoneViewModel,
) {
    suspend operator fun invoke(
        categoryId: Long,
        name: String,
    ): CategoryEntity? {
        return model.renameTaxonomyCategory(categoryId, name)
    }
}
