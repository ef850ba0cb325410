package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.CategoryEntity

// Default content type: every item gets null.
object TaxonomyCategoryDefaultContentType : (CategoryEntity) -> Nothing? {
    /**
     * Nothing has no instances, so null is the only possible result.
     */
    override fun invoke(item: CategoryEntity): Nothing? = null
}
