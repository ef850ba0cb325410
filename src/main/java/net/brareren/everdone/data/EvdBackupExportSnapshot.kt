/*
 * Builds a backup snapshot by reading the profile, achievements, appearances, categories, skills
 * and skill links from the dao in turn.
 */
package net.brareren.everdone.data

internal class EvdBackupExportSnapshot(
    private val backup: EvdBackup,
) {
    suspend operator fun invoke(): EvdBackup.Snapshot {
        val profile = backup.dao.profileSnapshot()
        val achievements = backup.dao.allAchievements()
        val appearances = backup.dao.allAppearances()
        val categories = backup.dao.allCategories()
        val skills = backup.dao.allSkills()
        val links = backup.dao.allSkillLinks()
        // Arguments follow the Snapshot constructor's parameter order.
        return EvdBackup.Snapshot(profile, achievements, appearances, categories, skills, links)
    }
}
