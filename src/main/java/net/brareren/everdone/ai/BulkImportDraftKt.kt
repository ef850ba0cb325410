@file:JvmName("BulkImportDraftKt")

package net.brareren.everdone.ai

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
