package net.brareren.everdone.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object PhotoFocalMigration {
    val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing covers get the centre as their focal point.
            db.execSQL("ALTER TABLE achievements ADD COLUMN focalX REAL NOT NULL DEFAULT 0.5")
            db.execSQL("ALTER TABLE achievements ADD COLUMN focalY REAL NOT NULL DEFAULT 0.5")
        }
    }
}
