/*
 * Passes a whole AiSettings object to the view model in a single call.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ai.AiSettings

internal class UpdateAiSettingsAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke(settings: AiSettings) {
        model.updateAiSettings(settings)
    }
}
