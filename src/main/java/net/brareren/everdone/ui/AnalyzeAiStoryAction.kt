package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ai.SuggestionResult

/**
 * Wraps the AI story analysis call with the output locale fixed when this action is built.
 */
internal class AnalyzeAiStoryAction(
    private val model: EverdoneViewModel,
    private val outputLocale: String,
) {
    suspend operator fun invoke(prompt: String, referenceLocalDate: String): Result<SuggestionResult> {
        return model.analyzeAiStory(prompt, referenceLocalDate, outputLocale)
    }
}
