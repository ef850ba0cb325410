package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.data.NodeAppearanceEntity

/**
 * Function object that forwards an appearance entity to viewModel.saveNodeAppearance.
 */
internal class SaveNodeAppearanceRef(private val viewModel: EverdoneViewModel) : (NodeAppearanceEntity) -> Unit {
    override fun invoke(appearance: NodeAppearanceEntity) {
        viewModel.saveNodeAppearance(appearance)
    }
}
