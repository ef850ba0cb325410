package net.brareren.everdone.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EverdoneDao {
    @Query("SELECT * FROM profile WHERE id = 1")
    fun observeProfile(): Flow<ProfileEntity?>

    @Query("SELECT * FROM categories ORDER BY nameKey, id")
    fun observeCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM skills ORDER BY nameKey, id")
    fun observeSkills(): Flow<List<SkillEntity>>

    @Query("SELECT * FROM node_appearances")
    fun observeNodeAppearances(): Flow<List<NodeAppearanceEntity>>

    @Query("SELECT * FROM profile WHERE id = 1")
    suspend fun profileSnapshot(): ProfileEntity?

    /** Newest date first (as AchievementDate.newestFirst, undated last), then newest created. */
    @Query("SELECT * FROM achievements ORDER BY dateYear DESC, dateMonth DESC, dateDay DESC, createdAt DESC, id")
    suspend fun allAchievements(): List<AchievementEntity>

    @Query("SELECT * FROM categories ORDER BY nameKey, id")
    suspend fun allCategories(): List<CategoryEntity>

    @Query("SELECT * FROM skills ORDER BY nameKey, id")
    suspend fun allSkills(): List<SkillEntity>

    @Query("SELECT * FROM achievement_skills")
    suspend fun allSkillLinks(): List<AchievementSkillCrossRef>

    @Query("SELECT * FROM node_appearances")
    suspend fun allAppearances(): List<NodeAppearanceEntity>

    @Query("SELECT * FROM achievements WHERE id = :id")
    suspend fun achievement(id: Long): AchievementEntity?

    /** Replaces a row with the same id, so the id is returned for an update too. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(achievement: AchievementEntity): Long

    @Delete
    suspend fun delete(achievement: AchievementEntity): Int

    @Query("UPDATE achievements SET contentVersion = contentVersion + 1 WHERE id = :id AND contentVersion = :contentVersion")
    suspend fun advanceContentVersion(id: Long, contentVersion: Long): Int

    @Query("DELETE FROM achievements WHERE id = :id AND contentVersion = :contentVersion")
    suspend fun deleteIfVersion(id: Long, contentVersion: Long): Int

    @Query("UPDATE achievements SET favorite = :favorite WHERE id = :id")
    suspend fun setFavorite(id: Long, favorite: Boolean): Int

    /** Compare-and-swap: only a cover still equal to oldUri is replaced. */
    @Query("UPDATE achievements SET coverUri = :newUri WHERE id = :id AND coverUri = :oldUri")
    suspend fun replacePhoto(id: Long, oldUri: String, newUri: String): Int

    @Query("SELECT COUNT(*) FROM achievements WHERE coverUri = :uri")
    suspend fun photoReferenceCount(uri: String): Int

    @Query("SELECT COUNT(*) FROM profile WHERE profilePhotoUri = :uri")
    suspend fun profilePhotoReferenceCount(uri: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProfile(profile: ProfileEntity)

    /** A null description keeps the stored one. */
    @Query("UPDATE profile SET name = :name, description = COALESCE(:description, description) WHERE id = 1")
    suspend fun updateProfileDetails(name: String, description: String?): Int

    /** Compare-and-swap on the stored URI; IS also matches a null expectedUri. */
    @Query(
        "UPDATE profile SET profilePhotoUri = :newUri, photoFocalX = :focalX, photoFocalY = :focalY, " +
            "photoZoom = :zoom WHERE id = 1 AND profilePhotoUri IS :expectedUri",
    )
    suspend fun replaceProfilePhoto(expectedUri: String?, newUri: String?, focalX: Float, focalY: Float, zoom: Float): Int

    @Insert
    suspend fun saveCategory(category: CategoryEntity): Long

    @Insert
    suspend fun saveSkill(skill: SkillEntity): Long

    @Query("UPDATE categories SET name = :name, nameKey = :nameKey WHERE id = :id")
    suspend fun renameCategory(id: Long, name: String, nameKey: String): Int

    @Query("UPDATE skills SET name = :name, nameKey = :nameKey WHERE id = :id")
    suspend fun renameSkill(id: Long, name: String, nameKey: String): Int

    /** Subcategories go with it (CASCADE); achievements keep no category (SET NULL). */
    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteCategory(id: Long): Int

    /** Its links go with it (CASCADE). */
    @Query("DELETE FROM skills WHERE id = :id")
    suspend fun deleteSkill(id: Long): Int

    /** A link the target already has is left on the source, which the merge then deletes. */
    @Query("UPDATE OR IGNORE achievement_skills SET skillId = :targetSkillId WHERE skillId = :sourceSkillId")
    suspend fun transferSkillLinks(sourceSkillId: Long, targetSkillId: Long): Int

    @Insert
    suspend fun saveSkillLinks(links: List<AchievementSkillCrossRef>)

    @Query("DELETE FROM achievement_skills WHERE achievementId = :achievementId")
    suspend fun clearSkillLinks(achievementId: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveNodeAppearance(appearance: NodeAppearanceEntity)

    @Query("DELETE FROM node_appearances WHERE nodeId = :nodeId")
    suspend fun deleteAppearance(nodeId: String): Int

    @Query("DELETE FROM achievement_skills")
    suspend fun clearSkillLinks()

    @Query("DELETE FROM achievements")
    suspend fun clearAchievements()

    @Query("DELETE FROM categories")
    suspend fun clearCategories()

    @Query("DELETE FROM skills")
    suspend fun clearSkills()

    @Query("DELETE FROM profile")
    suspend fun clearProfile()

    @Query("DELETE FROM node_appearances")
    suspend fun clearAppearances()
}
