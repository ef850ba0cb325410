/*
 * Wraps the Room database for achievements, their category and skill taxonomy, the profile and
 * node appearances, exposing reads as flows and writes as suspend functions. Achievement writes
 * run in a transaction that first resolves category paths and skill names through a
 * TaxonomyNormalizer, saves any new categories and skills, and then writes the achievement row and
 * replaces its skill links. Cover and profile photo URIs are read before a write and passed to
 * cleanPhoto afterwards only when the write replaced or removed them.
 */
package net.brareren.everdone.domain

import androidx.room.withTransaction
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AchievementSkillCrossRef
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.EverdoneDatabase
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.PhotoStorage
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.data.TaxonomyNormalizer

class EverdoneRepository(
    internal val database: EverdoneDatabase,
    private val photos: PhotoStorage? = null,
) {
    internal val dao = database.dao()
    val profile: Flow<ProfileEntity?> = dao.observeProfile()
    val categories: Flow<List<CategoryEntity>> = dao.observeCategories()
    val skills: Flow<List<SkillEntity>> = dao.observeSkills()
    val nodeAppearances: Flow<List<NodeAppearanceEntity>> = dao.observeNodeAppearances()
    /**
     * Emits the set of invalidated table names whenever any of these four tables changes; both
     * derived flows below are driven by this one source.
     */
    private val taxonomyChanges: Flow<Set<String>> = database.invalidationTracker.createFlow(
        "categories",
        "skills",
        "achievements",
        "achievement_skills",
    )
    val skillsReadModel: Flow<SkillsReadModel> = SkillsReadModelFlow(taxonomyChanges, this)
    val achievements: Flow<List<AchievementWithDetails>> = AchievementsFlow(taxonomyChanges, this)

    /**
     * listOfNotNull turns a missing row into an empty list, so firstOrNull returns null instead of
     * throwing.
     */
    suspend fun achievement(id: Long): AchievementWithDetails? = database.withTransaction {
        AchievementDetailsIndex.build(listOfNotNull(dao.achievement(id)), dao.allCategories(), dao.allSkills(), dao.allSkillLinks()).firstOrNull()
    }

    suspend fun save(input: AchievementInput): Long {
        // Read before the transaction so the old cover can be compared once the new row has been
        // committed.
        val previousCover = dao.achievement(input.achievement.id)?.coverUri
        return database.withTransaction { writeInput(input) }.also {
            if (previousCover != input.achievement.coverUri) cleanPhoto(previousCover)
        }
    }

    /**
     * A new achievement (id 0) is saved and its id returned. An existing one is written, one
     * contentVersion on, only while the stored row still has the version it was loaded at; the
     * result is then the rows changed, so 0 means it changed meanwhile and nothing was written.
     */
    suspend fun saveAchievementIfVersion(input: AchievementInput): Long {
        val achievement = input.achievement
        if (achievement.id == 0L) return save(input)
        val previousCover = dao.achievement(achievement.id)?.coverUri
        return database.withTransaction {
            // The version check and the write share one transaction; the written copy carries
            // contentVersion + 1 so dao.save does not put the row back to the version that was
            // just advanced.
            dao.advanceContentVersion(achievement.id, achievement.contentVersion).also { changed ->
                if (changed == 1) writeInput(input.copy(achievement = achievement.copy(contentVersion = achievement.contentVersion + 1)))
            }.toLong()
        }.also {
            // Photo cleanup happens only when exactly one row was updated, so a stale save never
            // touches files.
            if (it == 1L && previousCover != achievement.coverUri) cleanPhoto(previousCover)
        }
    }

    /**
     * Deletes only while the stored row still has the given contentVersion; returns the rows
     * deleted. Its skill links go with it.
     */
    suspend fun deleteAchievementIfVersion(id: Long, contentVersion: Long): Int {
        val previousCover = dao.achievement(id)?.coverUri
        return dao.deleteIfVersion(id, contentVersion).also { if (it == 1) cleanPhoto(previousCover) }
    }

    /**
     * A single normalizer serves every item, and persist runs after all items have been resolved,
     * so new categories and skills are saved before any achievement or link row is written.
     */
    suspend fun importAchievements(items: List<AchievementInput>) = database.withTransaction {
        val normalizer = TaxonomyNormalizer(dao.allCategories(), dao.allSkills())
        items.map { item ->
            val category = normalizer.resolveCategoryPath(item.categoryPath)
            item.achievement.copy(categoryId = category?.id) to normalizer.resolveSkills(item.skills)
        }.also { normalizer.persist() }
            .forEach { (achievement, skills) -> writeAchievement(achievement, skills) }
    }

    suspend fun delete(achievement: AchievementEntity) {
        val previousCover = dao.achievement(achievement.id)?.coverUri
        // Links are cleared before the achievement row inside one transaction, so either both go
        // or neither does.
        database.withTransaction {
            dao.clearSkillLinks(achievement.id)
            dao.delete(achievement)
        }
        cleanPhoto(previousCover)
        // Also cleans a cover set on the passed entity but never stored, for example a newly
        // picked image that replaced a saved one before deletion.
        if (achievement.coverUri != previousCover) cleanPhoto(achievement.coverUri)
    }

    suspend fun delete(achievement: AchievementWithDetails) = delete(achievement.achievement)

    suspend fun setFavorite(id: Long, favorite: Boolean) = dao.setFavorite(id, favorite)
    suspend fun saveProfile(profile: ProfileEntity) {
        val previousPhoto = dao.profileSnapshot()?.profilePhotoUri
        dao.saveProfile(profile)
        if (previousPhoto != profile.profilePhotoUri) cleanPhoto(previousPhoto)
    }
    suspend fun updateProfileDetails(name: String, description: String?) =
        dao.updateProfileDetails(name, description)
    suspend fun replaceProfilePhoto(
        expectedUri: String?,
        newUri: String?,
        photoTransform: PhotoTransform = PhotoTransform.Default,
    ): Boolean {
        // Removing the photo (newUri null) always resets focal point and zoom, whatever transform
        // was passed.
        val transform = if (newUri == null) PhotoTransform.Default else photoTransform
        // Compare-and-set: the row changes only if its stored photo still equals expectedUri.
        // Example: expected "a", new "b": when "a" is stored, "a" is cleaned and true is returned;
        // otherwise "b" is cleaned and false is returned.
        val updated = dao.replaceProfilePhoto(
            expectedUri = expectedUri,
            newUri = newUri,
            focalX = transform.focal.x,
            focalY = transform.focal.y,
            zoom = transform.zoom,
        ) == 1
        if (updated && expectedUri != newUri) cleanPhoto(expectedUri)
        if (!updated) cleanPhoto(newUri)
        return updated
    }
    suspend fun saveNodeAppearance(appearance: NodeAppearanceEntity) = dao.saveNodeAppearance(appearance)
    suspend fun allCategories() = dao.allCategories()
    suspend fun allSkills() = dao.allSkills()
    suspend fun renameCategory(id: Long, name: String) = database.withTransaction { renameCategory(this, id, name) }
    suspend fun renameSkill(id: Long, name: String) = database.withTransaction { renameSkill(this, id, name) }
    suspend fun mergeSkills(source: Long, target: Long) = database.withTransaction { mergeSkills(this, source, target) }
    suspend fun deleteSkill(id: Long) = database.withTransaction {
        // An unknown id throws IllegalArgumentException, which rolls back the transaction before
        // anything is deleted.
        require(dao.allSkills().any { it.id == id })
        dao.deleteAppearance(AppearanceKeys.skill(id))
        dao.deleteSkill(id)
    }

    suspend fun deleteEmptyCategory(id: Long) = database.withTransaction {
        val categories = dao.allCategories()
        require(categories.any { it.id == id })
        // The category must have no child categories and no achievements pointing at it; otherwise
        // the require throws and nothing is deleted.
        require(categories.none { it.parentId == id } && dao.allAchievements().none { it.categoryId == id }) {
            "Only empty leaf categories can be deleted"
        }
        dao.deleteAppearance(AppearanceKeys.category(id))
        dao.deleteCategory(id)
    }

    suspend fun categoryPath(categoryId: Long?) = AchievementDetailsIndex.pathOf(dao.allCategories(), categoryId)

    /**
     * New categories are saved before new skills; callers run this inside their own transaction.
     */
    private suspend fun TaxonomyNormalizer.persist() {
        newCategories.forEach { dao.saveCategory(it) }
        newSkills.forEach { dao.saveSkill(it) }
    }

    private suspend fun writeInput(input: AchievementInput): Long {
        val normalizer = TaxonomyNormalizer(dao.allCategories(), dao.allSkills())
        val category = normalizer.resolveCategoryPath(input.categoryPath)
        val skills = normalizer.resolveSkills(input.skills)
        normalizer.persist()
        // The resolved category replaces whatever categoryId the input carried; no resolved
        // category stores null.
        return writeAchievement(input.achievement.copy(categoryId = category?.id), skills)
    }

    private suspend fun writeAchievement(achievement: AchievementEntity, skills: List<SkillEntity>): Long {
        val id = dao.save(achievement)
        // Existing links are cleared first, so the saved set equals the given skills rather than
        // being added to the old ones.
        dao.clearSkillLinks(id)
        dao.saveSkillLinks(skills.map { AchievementSkillCrossRef(id, it.id) })
        return id
    }

    private suspend fun cleanPhoto(uri: String?) {
        // NonCancellable lets cleanup finish after the data write has committed even if the caller
        // is cancelled, and runCatching keeps a failed deletion from failing that write; with no
        // PhotoStorage, nothing is deleted.
        withContext(NonCancellable) { runCatching { photos?.deleteIfUnused(uri, dao) } }
    }
}
