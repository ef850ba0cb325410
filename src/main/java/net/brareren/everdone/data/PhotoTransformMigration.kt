package net.brareren.everdone.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object PhotoTransformMigration {
    val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Covers get no zoom; the profile photo gets the centre and no zoom, as
            // PhotoTransform.Default.
            db.execSQL("ALTER TABLE achievements ADD COLUMN photoZoom REAL NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE profile ADD COLUMN photoFocalX REAL NOT NULL DEFAULT 0.5")
            db.execSQL("ALTER TABLE profile ADD COLUMN photoFocalY REAL NOT NULL DEFAULT 0.5")
            db.execSQL("ALTER TABLE profile ADD COLUMN photoZoom REAL NOT NULL DEFAULT 1")
        }
    }
}
