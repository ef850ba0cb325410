package net.brareren.everdone

import net.brareren.everdone.ai.AiRequestPurpose
import net.brareren.everdone.ai.AiSettings
import net.brareren.everdone.ai.BulkSuggestionInput
import net.brareren.everdone.ai.RemoteLlmSuggestionEngine
import net.brareren.everdone.ai.SuggestionResult
import net.brareren.everdone.ai.TaxonomyCategory
import net.brareren.everdone.ai.TaxonomySkill

/**
 * Sends the pasted [text] to the bulk-import AI provider for analysis.
 *
 * The categories and skills that exist in the database are sent along as context.
 */
internal suspend fun EverdoneViewModel.analyzeAiStory(
    settings: AiSettings,
    text: String,
    referenceLocalDate: String,
    outputLocale: String,
): Result<SuggestionResult> {
    // Categories keep their parentId, so the provider sees the hierarchy rather than a flat list.
    val categories = repository.allCategories().map { TaxonomyCategory(it.id, it.name, it.parentId) }
    val skills = repository.allSkills().map { TaxonomySkill(it.id, it.name) }

    // Bulk import uses its own request purpose, so it can resolve to a different provider than
    // connection checks.
    val provider = provider(AiRequestPurpose.BULK_IMPORT)
    // The model comes from the passed settings, not from the provider.
    return RemoteLlmSuggestionEngine(provider, settings.modelId)
        .analyzeStory(
            BulkSuggestionInput(
                text,
                referenceLocalDate,
                outputLocale,
                categories,
                skills,
            )
        )
}
