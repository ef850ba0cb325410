package net.brareren.everdone.ui.screens

import java.time.LocalDate

import net.brareren.everdone.ai.SuggestionResult

/**
 * Passes the text together with today's date to [onAiAnalyze] and returns its result.
 */
internal suspend fun analyzeAi(
    source: String,
    onAiAnalyze: suspend (text: String, referenceLocalDate: String) -> Result<SuggestionResult>
): Result<SuggestionResult> {
    // LocalDate.now() uses the system default zone, and toString gives ISO yyyy-MM-dd text.
    return onAiAnalyze(source, LocalDate.now().toString())
}
