/*
 * Migrates the Room database from schema version 3 to 4, replacing the achievements table's
 * free-text category and skills columns with `categories`, `skills` and `achievement_skills`
 * tables. All legacy achievement and appearance rows are read first, and names are resolved
 * through one `TaxonomyNormalizer` that builds the new categories and skills in memory. Then the
 * taxonomy rows are inserted, achievements are copied into a rebuilt table that is swapped in, the
 * join table is filled and appearance keys are rewritten. `installRootGuards` separately adds
 * triggers that reject duplicate root categories.
 */
package net.brareren.everdone.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object TaxonomyMigration {
    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val legacyRows = readAchievements(db)
            val appearances = readAppearances(db)
            // Starts from empty lists because version 3 has no taxonomy tables. The ids it hands
            // out are inserted as they are, so the achievement and join rows that reference them
            // match.
            val normalizer = TaxonomyNormalizer(emptyList(), emptyList())
            // Resolution happens before any table is touched, so it works from the snapshot alone.
            // A category that does not resolve leaves `categoryId` null.
            val rows = legacyRows.map { row ->
                Resolved(
                    row = row,
                    categoryId = normalizer.resolveCategoryPath(row.category)?.id,
                    skillIds = normalizer.resolveSkills(TaxonomyNames.parseSkills(row.skills)).map { it.id },
                )
            }
            createTaxonomyTables(db)
            normalizer.newCategories.forEach { category ->
                db.execSQL(
                    "INSERT INTO categories (id, name, nameKey, parentId) VALUES (?, ?, ?, ?)",
                    arrayOf(category.id, category.name, category.nameKey, category.parentId),
                )
            }
            normalizer.newSkills.forEach { skill ->
                db.execSQL(
                    "INSERT INTO skills (id, name, nameKey) VALUES (?, ?, ?)",
                    arrayOf(skill.id, skill.name, skill.nameKey),
                )
            }
            // The columns change, with the text columns removed and `categoryId` added, so the
            // table is rebuilt under a temporary name. Old ids are kept, so join rows and other
            // references still point at the same achievements.
            createAchievementsTable(db, "achievements_new")
            rows.forEach { resolved ->
                db.execSQL(
                    "INSERT INTO achievements_new (id, title, description, year, categoryId, coverUri, importance, favorite, createdAt, updatedAt) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(
                        resolved.row.id,
                        resolved.row.title,
                        resolved.row.description,
                        resolved.row.year,
                        resolved.categoryId,
                        resolved.row.coverUri,
                        resolved.row.importance,
                        if (resolved.row.favorite) 1 else 0,
                        resolved.row.createdAt,
                        resolved.row.updatedAt,
                    ),
                )
            }
            // The old table is dropped only after every row has been copied, and the rename gives
            // the new table the name the schema expects.
            db.execSQL("DROP TABLE achievements")
            db.execSQL("ALTER TABLE achievements_new RENAME TO achievements")
            // The index is created after the rename, so it is attached to the final table name.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievements_categoryId` ON `achievements` (`categoryId`)")
            // Created after the rename because its foreign key refers to `achievements`.
            db.execSQL(CREATE_ACHIEVEMENT_SKILLS)
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_achievement_skills_skillId` ON `achievement_skills` (`skillId`)")
            // The same skill id twice for one achievement would break the composite primary key
            // and abort the migration.
            rows.forEach { resolved ->
                resolved.skillIds.forEach { skillId ->
                    db.execSQL(
                        "INSERT INTO achievement_skills (achievementId, skillId) VALUES (?, ?)",
                        arrayOf(resolved.row.id, skillId),
                    )
                }
            }
            // Receives the normalizer's full lists after every row has been resolved, so legacy
            // appearance keys can match any category or skill created above.
            rewriteAppearances(db, appearances, normalizer.categories(), normalizer.skills())
        }
    }

    /**
     * `ORDER BY id` makes the normalizer see rows in the same sequence on every run.
     */
    private fun readAchievements(db: SupportSQLiteDatabase): List<LegacyRow> = buildList {
        db.query("SELECT id, title, description, year, category, skills, coverUri, importance, favorite, createdAt, updatedAt FROM achievements ORDER BY id").use { cursor ->
            while (cursor.moveToNext()) {
                add(
                    LegacyRow(
                        id = cursor.getLong(0),
                        title = cursor.getString(1),
                        description = cursor.getString(2),
                        year = if (cursor.isNull(3)) null else cursor.getInt(3),
                        category = if (cursor.isNull(4)) "" else cursor.getString(4),
                        skills = if (cursor.isNull(5)) "" else cursor.getString(5),
                        coverUri = if (cursor.isNull(6)) null else cursor.getString(6),
                        importance = cursor.getInt(7),
                        favorite = cursor.getInt(8) != 0,
                        createdAt = cursor.getLong(9),
                        updatedAt = cursor.getLong(10),
                    ),
                )
            }
        }
    }

    /**
     * Read before any change so the rewrite can work from the original keys.
     */
    private fun readAppearances(db: SupportSQLiteDatabase): List<Appearance> = buildList {
        db.query("SELECT nodeId, iconKey, colorArgb FROM node_appearances").use { cursor ->
            while (cursor.moveToNext()) {
                add(Appearance(cursor.getString(0), cursor.getString(1), cursor.getLong(2)))
            }
        }
    }

    private fun createTaxonomyTables(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "`name` TEXT NOT NULL, `nameKey` TEXT NOT NULL, `parentId` INTEGER REFERENCES `categories`(`id`) ON DELETE CASCADE )",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_nameKey` ON `categories` (`nameKey`)")
        // SQLite treats NULLs as distinct in unique indexes, so this index does not stop two root
        // categories sharing a `nameKey`; the triggers in `installRootGuards` cover that case.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_categories_parentId_nameKey` ON `categories` (`parentId`, `nameKey`)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `skills` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "`name` TEXT NOT NULL, `nameKey` TEXT NOT NULL)",
        )
        // Skill names are unique across the whole table, not per parent.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_skills_nameKey` ON `skills` (`nameKey`)")
    }

    private fun rewriteAppearances(
        db: SupportSQLiteDatabase,
        appearances: List<Appearance>,
        categories: List<CategoryEntity>,
        skills: List<SkillEntity>,
    ) {
        // With nothing to migrate the table is left untouched, and the delete below is skipped.
        if (appearances.isEmpty()) return
        // Insertion order is preserved, and replacing a value keeps its key in its first position,
        // so rows are re-inserted in the order they were first seen.
        val migrated = LinkedHashMap<String, Appearance>()
        appearances.forEach { appearance ->
            val resolved = AppearanceKeys.resolveLegacy(appearance.nodeId, categories, skills)
            if (resolved == null) {
                // Unresolved keys are kept as they are, and the first row with a given key wins.
                migrated.putIfAbsent(appearance.nodeId, appearance)
            } else {
                val existing = migrated[resolved.stableKey]
                val sourceIsCanonical = appearance.nodeId == resolved.canonicalLegacyKey
                // An entry from the canonical legacy key replaces one taken from another alias.
                if (existing == null || (sourceIsCanonical && existing.nodeId != resolved.canonicalLegacyKey)) {
                    migrated[resolved.stableKey] = appearance.copy(nodeId = resolved.stableKey)
                }
            }
        }
        // The table is fully replaced, because rewritten keys can merge several old rows into one.
        db.execSQL("DELETE FROM node_appearances")
        migrated.values.forEach { appearance ->
            db.execSQL(
                "INSERT INTO node_appearances (nodeId, iconKey, colorArgb) VALUES (?, ?, ?)",
                arrayOf(appearance.nodeId, appearance.iconKey, appearance.colorArgb),
            )
        }
    }

    /**
     * Snapshot of one version-3 achievement row, with category and skills still as raw text.
     */
    private data class LegacyRow(
        val id: Long,
        val title: String,
        val description: String,
        val year: Int?,
        val category: String,
        val skills: String,
        val coverUri: String?,
        val importance: Int,
        val favorite: Boolean,
        val createdAt: Long,
        val updatedAt: Long,
    )

    /**
     * Legacy row paired with the taxonomy ids it resolved to.
     */
    private data class Resolved(
        val row: LegacyRow,
        val categoryId: Long?,
        val skillIds: List<Long>,
    )

    /**
     * One `node_appearances` row; only `nodeId` is changed during migration.
     */
    private data class Appearance(
        val nodeId: String,
        val iconKey: String,
        val colorArgb: Long,
    )

    /**
     * `ON DELETE SET NULL` means deleting a category leaves its achievements uncategorized rather
     * than removing them.
     */
    private fun createAchievementsTable(db: SupportSQLiteDatabase, table: String) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `$table` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "`title` TEXT NOT NULL, `description` TEXT NOT NULL, `year` INTEGER, " +
                "`categoryId` INTEGER REFERENCES `categories`(`id`) ON DELETE SET NULL , " +
                "`coverUri` TEXT, `importance` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, " +
                "`createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
        )
    }

    /**
     * Deleting either an achievement or a skill removes their links.
     */
    private const val CREATE_ACHIEVEMENT_SKILLS =
        "CREATE TABLE IF NOT EXISTS `achievement_skills` (`achievementId` INTEGER NOT NULL, " +
            "`skillId` INTEGER NOT NULL, PRIMARY KEY(`achievementId`, `skillId`), " +
            "FOREIGN KEY(`achievementId`) REFERENCES `achievements`(`id`) ON DELETE CASCADE , " +
            "FOREIGN KEY(`skillId`) REFERENCES `skills`(`id`) ON DELETE CASCADE )"

    /**
     * The update trigger excludes the row itself with `id <> NEW.id`, so updating a root category
     * without changing its key does not abort.
     */
    internal fun installRootGuards(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS `categories_unique_root_insert` " +
                "BEFORE INSERT ON `categories` WHEN NEW.`parentId` IS NULL AND EXISTS " +
                "(SELECT 1 FROM `categories` WHERE `parentId` IS NULL AND `nameKey` = NEW.`nameKey`) " +
                "BEGIN SELECT RAISE(ABORT, 'duplicate root category'); END",
        )
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS `categories_unique_root_update` " +
                "BEFORE UPDATE ON `categories` WHEN NEW.`parentId` IS NULL AND EXISTS " +
                "(SELECT 1 FROM `categories` WHERE `parentId` IS NULL AND `nameKey` = NEW.`nameKey` AND `id` <> NEW.`id`) " +
                "BEGIN SELECT RAISE(ABORT, 'duplicate root category'); END",
        )
    }
}
