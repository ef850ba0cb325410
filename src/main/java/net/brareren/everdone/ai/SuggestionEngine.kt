/*
 * Declares two suspending operations, taking single or bulk input, that return a Result-wrapped
 * SuggestionResult.
 */
package net.brareren.everdone.ai

interface SuggestionEngine {
    suspend fun suggest(input: SuggestionInput): Result<SuggestionResult>
    suspend fun analyzeStory(input: BulkSuggestionInput): Result<SuggestionResult>
}
