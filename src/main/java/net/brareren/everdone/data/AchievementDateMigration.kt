/*
 * Room migration from schema 4 to 5 that replaces the achievements table's single year column with
 * dateYear, dateMonth and dateDay. The table is rebuilt as achievements_new, filled by copying,
 * and renamed over the old one, and then its categoryId index is recreated. The achievement_skills
 * links are read into memory first and that table is dropped before the rebuild. It is then
 * recreated against the new achievements table and refilled from the saved pairs, so no link is
 * lost with the old parent table.
 */
package net.brareren.everdone.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.brareren.everdone.domain.AchievementDate

object AchievementDateMigration {
    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Pairs of (achievementId, skillId) kept in memory while achievement_skills is dropped
            // and recreated; column 0 and column 1 follow the SELECT order.
            val relations = mutableListOf<Pair<Long, Long>>()
            db.query("SELECT achievementId, skillId FROM achievement_skills").use { cursor ->
                while (cursor.moveToNext()) {
                    relations += cursor.getLong(0) to cursor.getLong(1)
                }
            }
            db.query("SELECT year FROM achievements WHERE year IS NOT NULL").use { cursor ->
                while (cursor.moveToNext()) {
                    AchievementDate.Year(cursor.getInt(0))
                }
            }
            // Dropped before achievements is replaced so no link row points at the table being
            // rebuilt; its rows come back from relations at the end.
            db.execSQL("DROP TABLE achievement_skills")
            db.execSQL(
                "CREATE TABLE `achievements_new` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "`title` TEXT NOT NULL, `description` TEXT NOT NULL, `dateYear` INTEGER, " +
                    "`dateMonth` INTEGER, `dateDay` INTEGER, `categoryId` INTEGER REFERENCES " +
                    "`categories`(`id`) ON DELETE SET NULL , `coverUri` TEXT, `importance` INTEGER " +
                    "NOT NULL, `favorite` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, " +
                    "`updatedAt` INTEGER NOT NULL)",
            )
            // Each year moves to dateYear and month and day start as NULL, so a row with year 2019
            // becomes (2019, NULL, NULL); ids are copied unchanged so the saved links still match.
            db.execSQL(
                "INSERT INTO achievements_new (id, title, description, dateYear, dateMonth, dateDay, " +
                    "categoryId, coverUri, importance, favorite, createdAt, updatedAt) " +
                    "SELECT id, title, description, year, NULL, NULL, categoryId, coverUri, importance, " +
                    "favorite, createdAt, updatedAt FROM achievements",
            )
            db.execSQL("DROP TABLE achievements")
            db.execSQL("ALTER TABLE achievements_new RENAME TO achievements")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievements_categoryId` ON `achievements` (`categoryId`)")
            db.execSQL(
                "CREATE TABLE `achievement_skills` (`achievementId` INTEGER NOT NULL, " +
                    "`skillId` INTEGER NOT NULL, PRIMARY KEY(`achievementId`, `skillId`), " +
                    "FOREIGN KEY(`achievementId`) REFERENCES `achievements`(`id`) ON DELETE CASCADE , " +
                    "FOREIGN KEY(`skillId`) REFERENCES `skills`(`id`) ON DELETE CASCADE )",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_skills_skillId` ON `achievement_skills` (`skillId`)")
            // Each saved pair is inserted with its original ids, which still resolve because the
            // achievement ids were carried over as-is.
            relations.forEach { (achievementId, skillId) ->
                db.execSQL(
                    "INSERT INTO achievement_skills (achievementId, skillId) VALUES (?, ?)",
                    arrayOf(achievementId, skillId),
                )
            }
        }
    }
}
