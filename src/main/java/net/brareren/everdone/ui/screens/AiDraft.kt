package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.AchievementDate

/**
 * A pre-filled achievement draft. Records which fields were given explicitly
 * and which were inferred.
 */
data class AiDraft(
    val title: String,
    val story: String,
    val date: AchievementDate?,
    val categoryPath: String,
    val skills: List<String>,
    /** True when the date was given explicitly. */
    val dateExplicit: Boolean,
    /** True when the category was given explicitly. */
    val categoryExplicit: Boolean,
)
