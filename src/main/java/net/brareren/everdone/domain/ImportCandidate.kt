/*
 * Holds one item read for import: a title, an optional date and a category path.
 */
package net.brareren.everdone.domain

data class ImportCandidate(
    val title: String,
    val date: AchievementDate?,
    val categoryPath: String,
)
