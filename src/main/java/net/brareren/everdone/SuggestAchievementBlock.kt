/*
 * Reads every category and skill from the repository, turns the caller's text choices into ids,
 * and builds one SuggestionInput. Each call creates a new engine, and the engine's Result is
 * returned without changing any view model state.
 */
package net.brareren.everdone

import net.brareren.everdone.ai.AiRequestPurpose
import net.brareren.everdone.ai.AiSettings
import net.brareren.everdone.ai.RemoteLlmSuggestionEngine
import net.brareren.everdone.ai.SuggestionInput
import net.brareren.everdone.ai.SuggestionResult
import net.brareren.everdone.ai.TaxonomyCategory
import net.brareren.everdone.ai.TaxonomySkill
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.domain.AchievementDetailsIndex

/**
 * Runs a single-achievement AI suggestion against the repository taxonomy. Resolves the chosen
 * category path and the selected skill names back to their ids, passes the full taxonomy along
 * and asks the remote engine for a suggestion.
 */
class SuggestAchievementBlock(
    private val  viewModel: EverdoneViewModel,
    private val  title: String,
    private val  story: String,
    private val  currentDate: AchievementDate?,
    private val  referenceLocalDate: String,
    private val  outputLocale: String,
    private val  settings: AiSettings,
    private val  categoryPath: String?,
    private val  selectedSkillNames: List<String>,
) {
    suspend operator fun invoke(): Result<SuggestionResult> {
        val categories = viewModel.repository.allCategories()
        val skills = viewModel.repository.allSkills()
        // For each category, its path names are joined with " / ". For example, "Work" with child
        // "Code" gives "Work / Code", which is compared ignoring case. The first match wins, and a
        // null or unmatched categoryPath leaves the id null.
        val chosenCategoryId = categories.firstOrNull {
            AchievementDetailsIndex.pathOf(categories, it.id).joinToString(" / ") { category -> category.name }
                .equals(categoryPath, ignoreCase = true)
        }?.id
        // Keeps every skill whose name matches any selected name ignoring case, so selected names
        // with no matching skill are dropped silently.
        val chosenSkillIds = skills.filter { skill -> selectedSkillNames.any { it.equals(skill.name, ignoreCase = true) } }
            .map { it.id }
        val request = SuggestionInput(
            title = title,
            story = story,
            currentDate = currentDate,
            currentCategoryId = chosenCategoryId,
            currentSkillIds = chosenSkillIds,
            referenceLocalDate = referenceLocalDate,
            outputLocale = outputLocale,
            categories = categories.map { TaxonomyCategory(it.id, it.name, it.parentId) },
            skills = skills.map { TaxonomySkill(it.id, it.name) },
        )
        // The model id comes from the settings argument, not from viewModel.aiSettings, while the
        // provider is chosen for the single-suggestion purpose.
        val engine = RemoteLlmSuggestionEngine(
            viewModel.provider(AiRequestPurpose.SINGLE_SUGGESTION),
            settings.modelId
        )
        return engine.suggest(request)
    }
}
