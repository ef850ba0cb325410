package net.brareren.everdone.ai

import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.domain.AchievementInput

/** A bulk-import draft, derived from one [AchievementSuggestion]. */
data class BulkImportDraft(
    val title: String,
    val story: String,
    val date: AchievementDate?,
    val categoryPath: String,
    val categoryIsNew: Boolean,
    /**
     * Whether the user has accepted a [categoryIsNew] path. Guessed-new categories start unconfirmed
     * and are withheld from the import until confirmed; for an
     * [ExistingCategory][CategorySuggestion.ExistingCategory] pick the flag is ignored.
     */
    val categoryConfirmed: Boolean = false,
    val skills: List<BulkSkillDraft>,
    val selected: Boolean = true,
) {
    /**
     * `AchievementInput` for importing this draft. A guessed-new category that was never confirmed
     * is withheld (imported with an empty category). Selected skills are deduplicated ignoring case.
     */
    fun toInput(): AchievementInput {
        // An unconfirmed guessed-new category becomes "" whatever its path holds. When
        // categoryIsNew is false, categoryConfirmed has no effect, so existing picks always pass
        // through trimmed.
        val category = if (categoryIsNew && !categoryConfirmed) "" else categoryPath.trim()
        // Title and story are trimmed. Skills keep only selected ones, and deduplication keeps the
        // first spelling seen, e.g. "Kotlin", "kotlin" gives ["Kotlin"].
        return AchievementInput(
            achievement =
                AchievementEntity(
                    title = title.trim(),
                    description = story.trim(),
                    dateYear = date?.year,
                    dateMonth = date?.monthOrNull,
                    dateDay = date?.dayOrNull,
                ),
            categoryPath = category,
            skills = skills.filter { it.selected }.map { it.name }.distinctBy { it.lowercase() },
        )
    }
}

/**
 * A new category's names are joined with " / ", e.g. ["Work", "Talks"] gives "Work / Talks".
 * categoryConfirmed stays false, so the user must confirm it.
 */
fun AchievementSuggestion.toBulkDraft(): BulkImportDraft =
    BulkImportDraft(
        title = title,
        story = story,
        date = date,
        categoryPath = when (val suggested = category) {
            is CategorySuggestion.ExistingCategory -> suggested.path
            is CategorySuggestion.NewCategory -> suggested.path.joinToString(" / ")
            // No suggested category gives an empty path with categoryIsNew false.
            null -> ""
        },
        categoryIsNew = category is CategorySuggestion.NewCategory,
        skills = skills.map { skill ->
            when (skill) {
                is SkillSuggestion.ExistingSkill -> BulkSkillDraft(name = skill.name, isNew = false)
                is SkillSuggestion.NewSkill -> BulkSkillDraft(name = skill.name, isNew = true)
            }
        },
    )
