package net.brareren.everdone

import android.app.Application
import net.brareren.everdone.data.EverdoneDatabase
import net.brareren.everdone.data.PhotoStorage

/**
 * Runs the photo storage migration over the photos already referenced in the database.
 */
internal suspend fun migratePhotos(app: Application) {
    // Uses the application context, so no activity is held during migration.
    PhotoStorage(app).migrateExisting(EverdoneDatabase.get(app).dao())
}
