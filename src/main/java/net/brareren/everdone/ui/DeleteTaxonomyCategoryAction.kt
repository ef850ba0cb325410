/*
 * Suspending wrapper that forwards a category id to the view model's category deletion.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class DeleteTaxonomyCategoryAction(
    private val model: EverdoneViewModel,
) {
    suspend operator fun invoke(categoryId: Long) {
        model.deleteTaxonomyCategory(categoryId)
    }
}
