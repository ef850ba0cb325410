package net.brareren.everdone.domain

import androidx.room.withTransaction
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AchievementSkillCrossRef
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.EverdoneDatabase
import net.brareren.everdone.data.PhotoStorage
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.data.TaxonomyNormalizer

class EverdoneRepository(
    private val database: EverdoneDatabase,
    private val photos: PhotoStorage? = null,
) {
    private val dao = database.dao()
    val profile: Flow<ProfileEntity?> = dao.observeProfile()
    val categories: Flow<List<CategoryEntity>> = dao.observeCategories()
    val skills: Flow<List<SkillEntity>> = dao.observeSkills()
    val nodeAppearances: Flow<List<net.brareren.everdone.data.NodeAppearanceEntity>> = dao.observeNodeAppearances()
    /**
     * Emits whenever any of these tables changes, so both read models below rebuild on every
     * taxonomy or achievement edit.
     */
    private val taxonomyChanges: Flow<Set<String>> = database.invalidationTracker.createFlow(
        "categories",
        "skills",
        "achievements",
        "achievement_skills",
    )
    val skillsReadModel: Flow<SkillsReadModel> = taxonomyChanges
        .map { database.withTransaction { SkillsReadModelBuilder.build(dao.allSkills(), dao.allAchievements(), dao.allSkillLinks()) } }
    val achievements: Flow<List<AchievementWithDetails>> = taxonomyChanges.map {
        database.withTransaction {
            AchievementDetailsIndex.build(dao.allAchievements(), dao.allCategories(), dao.allSkills(), dao.allSkillLinks())
        }
    }

    suspend fun achievement(id: Long): AchievementWithDetails? = database.withTransaction {
        // A missing id gives an empty list, so the result is null.
        AchievementDetailsIndex.build(listOfNotNull(dao.achievement(id)), dao.allCategories(), dao.allSkills(), dao.allSkillLinks()).firstOrNull()
    }

    suspend fun save(input: AchievementInput): Long {
        // The old cover is read before the transaction and removed only after it commits, so a
        // rolled-back save never loses the file still referenced.
        val previousCover = dao.achievement(input.achievement.id)?.coverUri
        return database.withTransaction {
            val normalizer = TaxonomyNormalizer(dao.allCategories(), dao.allSkills())
            val category = normalizer.resolveCategoryPath(input.categoryPath)
            val skills = normalizer.resolveSkills(input.skills)
            normalizer.persist()
            writeAchievement(input.achievement.copy(categoryId = category?.id), skills)
        }.also {
            if (previousCover != input.achievement.coverUri) cleanPhoto(previousCover)
        }
    }

    /**
     * The whole import is one transaction, so one failing item rolls back every item and any new
     * taxonomy.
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
        database.withTransaction {
            dao.clearSkillLinks(achievement.id)
            dao.delete(achievement)
        }
        cleanPhoto(previousCover)
        // The stored cover and the passed entity's cover may differ, so both are cleaned.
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
        photoTransform: PhotoTransform = PhotoTransform.default,
    ): Boolean {
        // Clearing the photo also resets the transform, whatever the caller passed.
        val transform = if (newUri == null) PhotoTransform.default else photoTransform
        val updated = dao.replaceProfilePhoto(
            expectedUri = expectedUri,
            newUri = newUri,
            focalX = transform.focal.x,
            focalY = transform.focal.y,
            zoom = transform.zoom,
        ) == 1
        // The update matches only if the stored URI still equals expectedUri, so exactly one
        // changed row means success. The replaced photo is dropped only when it differs from the
        // new one.
        if (updated && expectedUri != newUri) cleanPhoto(expectedUri)
        // On a mismatch the new file was never stored, so it is removed to avoid an orphan.
        if (!updated) cleanPhoto(newUri)
        return updated
    }
    suspend fun saveNodeAppearance(appearance: net.brareren.everdone.data.NodeAppearanceEntity) = dao.saveNodeAppearance(appearance)
    suspend fun allCategories() = dao.allCategories()
    suspend fun allSkills() = dao.allSkills()
    suspend fun renameCategory(id: Long, name: String) = database.withTransaction { renameCategoryInTransaction(name, dao, id) }
    suspend fun renameSkill(id: Long, name: String) = database.withTransaction { renameSkillInTransaction(name, dao, id) }
    suspend fun mergeSkills(source: Long, target: Long) = database.withTransaction { mergeSkillsInTransaction(source, target, dao) }
    suspend fun deleteSkill(id: Long) = database.withTransaction {
        require(dao.allSkills().any { it.id == id })
        dao.deleteAppearance(AppearanceKeys.skill(id))
        dao.deleteSkill(id)
    }

    suspend fun deleteEmptyCategory(id: Long) = database.withTransaction {
        val categories = dao.allCategories()
        require(categories.any { it.id == id })
        require(categories.none { it.parentId == id } && dao.allAchievements().none { it.categoryId == id }) {
            "Only empty leaf categories can be deleted"
        }
        dao.deleteAppearance(AppearanceKeys.category(id))
        dao.deleteCategory(id)
    }

    suspend fun categoryPath(categoryId: Long?) = AchievementDetailsIndex.pathOf(dao.allCategories(), categoryId)

    private suspend fun TaxonomyNormalizer.persist() {
        newCategories.forEach { dao.saveCategory(it) }
        newSkills.forEach { dao.saveSkill(it) }
    }

    private suspend fun writeAchievement(achievement: AchievementEntity, skills: List<SkillEntity>): Long {
        val id = dao.save(achievement)
        // Links are cleared first so the stored set matches the given skills exactly.
        dao.clearSkillLinks(id)
        dao.saveSkillLinks(skills.map { AchievementSkillCrossRef(id, it.id) })
        return id
    }

    private suspend fun cleanPhoto(uri: String?) {
        // NonCancellable lets file cleanup finish even if the caller is cancelled after the
        // database write. runCatching keeps a cleanup failure from failing an operation that
        // already committed. With no PhotoStorage this does nothing.
        withContext(NonCancellable) { runCatching { photos?.deleteIfUnused(uri, dao) } }
    }
}
