package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.CategoryEntity

// Default content type: every item gets null.
object TaxonomyItems77Default1 : Function1<CategoryEntity, Void?> {
    /**
     * Void has no instances, so null is the only possible result.
     */
    override fun invoke(item: CategoryEntity): Void? = null
}
