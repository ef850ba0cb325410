/*
 * Builds a version 1 Everdone database by hand with raw SQLite, then opens the same file through
 * Room with every migration and the taxonomy guards, and checks that the repository reads the old
 * rows back in their new shape. The raw handle must be closed, with its version set to 1, before
 * Room opens the file, so that Room sees version 1 and runs the migrations from there. Reads go
 * through EverdoneRepository and the first emission of its flows, and the Room database is closed
 * in finally so the file is released even when an assertion fails.
 */
package net.brareren.everdone.data

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.domain.EverdoneRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EverdoneDatabaseMigrationTest {
    @Test
    fun versionOneDatabaseIsMigratedToTheCurrentOneWithItsRows() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Version 1, as the migrations' own SQL reads it: category and skills as text, no cover.
        val file = context.getDatabasePath("everdone.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE achievements (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, " +
                    "description TEXT NOT NULL, year INTEGER, category TEXT NOT NULL, skills TEXT NOT NULL, " +
                    "importance INTEGER NOT NULL, favorite INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
            )
            // The profile table keeps its single row under an explicit id.
            db.execSQL(
                "CREATE TABLE profile (id INTEGER NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, " +
                    "birthYear INTEGER, onboardingCompleted INTEGER NOT NULL, PRIMARY KEY(id))",
            )
            db.execSQL("INSERT INTO profile VALUES (1, 'Ada', 'Engineer', 1990, 1)")
            // The two rows cover the conversions: the marathon has a year, a two-level category
            // path and one skill repeated in another case; the chess cup has no year, an empty
            // category and two distinct skills.
            db.execSQL(
                "INSERT INTO achievements VALUES (4, 'Marathon', 'Finished', 2019, 'Sport / Running', 'Endurance, endurance', 2, 1, 10, 20), " +
                    "(7, 'Chess cup', '', NULL, '', 'Go, Rust', 1, 0, 30, 40)",
            )
            // Stamps the schema version that Room reads to decide which migrations to run; use()
            // then closes the handle.
            db.version = 1
        }
        // Built the same way as the app's database, so the guards added by withTaxonomyGuards are
        // in place after the migrations.
        val database = Room.databaseBuilder(context, EverdoneDatabase::class.java, "everdone.db")
            .addMigrations(*EverdoneDatabase.ALL_MIGRATIONS).withTaxonomyGuards().build()
        try {
            val repository = EverdoneRepository(database)
            // The destructuring assumes the marathon comes first and the chess cup second in the
            // first emitted list.
            val (marathon, chess) = repository.achievements.first()
            assertEquals(4L, marathon.id)
            // The year column 2019 becomes a Year-precision date.
            assertEquals(AchievementDate.Year(2019), marathon.achievement.date)
            // The text "Sport / Running" is split into a path and joined back the same way.
            assertEquals("Sport / Running", marathon.categoryPathString)
            // "Endurance, endurance" collapses into one skill that keeps the first spelling.
            assertEquals(listOf("Endurance"), marathon.skillNames)
            // The empty category text becomes an empty path, and favorite 0 becomes false.
            assertEquals(listOf(7L, true, false), listOf(chess.id, chess.categoryPath.isEmpty(), chess.favorite))
            // "Go, Rust" splits at the comma and the space is trimmed from "Rust".
            assertEquals(listOf("Go", "Rust"), chess.skillNames)
            val profile = repository.profile.first()!!
            // Name, description and birth year carry over unchanged.
            assertEquals(listOf("Ada", "Engineer", 1990), listOf(profile.name, profile.description, profile.birthYear))
            // The root guards came with the open: a second root with the same key is refused.
            assertThrows(SQLiteConstraintException::class.java) {
                // runBlocking is nested because assertThrows takes a plain lambda and saveCategory
                // suspends; "sport" is lower case, unlike the migrated "Sport" root.
                runBlocking { database.dao().saveCategory(CategoryEntity(name = "sport", nameKey = "sport")) }
            }
        } finally {
            database.close()
        }
    }
}
