/*
 * Passes story text and a reference date to the view model's story analysis, adding the output
 * locale fixed at construction, and returns its Result.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ai.SuggestionResult

internal class AnalyzeAiStoryAction(
    private val model: EverdoneViewModel,
    private val outputLocale: String,
) {
    suspend operator fun invoke(text: String, referenceLocalDate: String): Result<SuggestionResult> {
        return model.analyzeAiStory(text, referenceLocalDate, outputLocale)
    }
}
