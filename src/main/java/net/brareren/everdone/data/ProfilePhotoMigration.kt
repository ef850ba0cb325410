/*
 * Moves the Room schema from version 5 to 6 by adding a nullable profilePhotoUri text column to
 * profile.
 */
package net.brareren.everdone.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ProfilePhotoMigration {
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE profile ADD COLUMN profilePhotoUri TEXT")
        }
    }
}
