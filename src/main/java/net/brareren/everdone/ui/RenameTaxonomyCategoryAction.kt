package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.data.CategoryEntity

/**
 * Renames a category and returns the resulting entity.
 */
internal class RenameTaxonomyCategoryAction(
    private val model: EverdoneViewModel,
) {
    suspend operator fun invoke(
        categoryId: Long,
        name: String,
    ): CategoryEntity {
        return model.renameTaxonomyCategory(categoryId, name)
    }
}
