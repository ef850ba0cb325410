/*
 * Exposes the view model's AI model loading as one callable object.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class LoadAiModelsAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke() {
        model.loadAiModels()
    }
}
