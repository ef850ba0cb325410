/*
 * Clears the stored backup data and refills it from a restored backup, returning the photo URIs
 * referenced beforehand for later deletion checks.
 */
package net.brareren.everdone.data

internal class EvdBackupRestorePreviousPhotos(
    private val backup: EvdBackup,
    private val restored: EvdBackup.Restored,
) {
    // Collects the photo URIs in use before the restore, then replaces all stored data with the restored data.
    suspend operator fun invoke(): List<String> {
        // Must run before the clears below, which remove the old rows; distinct() keeps a URI used
        // twice only once.
        val previousPhotos = (
            backup.dao.allAchievements().mapNotNull { it.coverUri } +
                listOfNotNull(backup.dao.profileSnapshot()?.profilePhotoUri)
            ).distinct()
        // Skill links are cleared first and saved again only after skills and achievements.
        backup.dao.clearSkillLinks()
        backup.dao.clearAchievements()
        backup.dao.clearCategories()
        backup.dao.clearSkills()
        backup.dao.clearProfile()
        backup.dao.clearAppearances()
        backup.dao.saveProfile(restored.profile)
        backup.orderedCategories(restored.categories).forEach { backup.dao.saveCategory(it) }
        restored.skills.forEach { backup.dao.saveSkill(it) }
        restored.achievements.forEach { backup.dao.save(it) }
        backup.dao.saveSkillLinks(restored.links)
        restored.appearances.forEach { backup.dao.saveNodeAppearance(it) }
        return previousPhotos
    }
}
