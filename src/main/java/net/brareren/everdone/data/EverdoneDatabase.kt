/*
 * Provides the app's Room database as one shared instance per process, built on first access and
 * reused afterwards. When an older database file is opened, the migrations are applied in order to
 * bring it to schema version 9. The open callback reinstalls the taxonomy root guards every time
 * the database opens. The builder extension lets other builders attach that same callback.
 */
package net.brareren.everdone.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        AchievementEntity::class, CategoryEntity::class, SkillEntity::class,
        AchievementSkillCrossRef::class, ProfileEntity::class, NodeAppearanceEntity::class,
    ],
    version = 9,
    exportSchema = true,
)
abstract class EverdoneDatabase : RoomDatabase() {
    abstract fun dao(): EverdoneDao

    companion object {
        /**
         * Volatile makes an instance assigned inside the lock visible to threads that read it
         * without taking the lock.
         */
        @Volatile private var instance: EverdoneDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE achievements ADD COLUMN coverUri TEXT")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps this step from failing when the table is already present.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS node_appearances (" +
                        "nodeId TEXT NOT NULL, iconKey TEXT NOT NULL, colorArgb INTEGER NOT NULL, " +
                        "PRIMARY KEY(nodeId))",
                )
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a non-null default when ALTER TABLE adds a NOT NULL column, so
                // existing rows get 0.
                db.execSQL("ALTER TABLE achievements ADD COLUMN contentVersion INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Every step from 1 to 9 must be listed. No destructive fallback is set, so a gap makes
         * opening an older database fail.
         */
        internal val ALL_MIGRATIONS = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            TaxonomyMigration.MIGRATION_3_4,
            AchievementDateMigration.MIGRATION_4_5,
            ProfilePhotoMigration.MIGRATION_5_6,
            PhotoFocalMigration.MIGRATION_6_7,
            PhotoTransformMigration.MIGRATION_7_8,
            MIGRATION_8_9,
        )

        // Installs the taxonomy root guards each time the database is opened.
        internal val TAXONOMY_GUARDS = object : Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                TaxonomyMigration.installRootGuards(db)
            }
        }

        /**
         * The first null check skips locking once the database is built. The second check, inside
         * the lock, stops two threads that both saw null from building two databases. Passing
         * applicationContext means the singleton holds the application context instead of the
         * caller's.
         */
        fun get(context: Context): EverdoneDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, EverdoneDatabase::class.java, "everdone.db",
                ).addMigrations(*ALL_MIGRATIONS).addCallback(TAXONOMY_GUARDS).build().also { instance = it }
            }
    }
}

/**
 * This attaches only the guard callback. Migrations must still be added to the builder separately.
 */
fun <T : RoomDatabase> RoomDatabase.Builder<T>.withTaxonomyGuards(): RoomDatabase.Builder<T> =
    addCallback(EverdoneDatabase.TAXONOMY_GUARDS)
