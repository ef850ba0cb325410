@file:JvmName("EverdoneDatabaseKt")

package net.brareren.everdone.data

import androidx.room.RoomDatabase

/**
 * Gives other builders the same root guards that get() installs.
 */
fun <T : RoomDatabase> RoomDatabase.Builder<T>.withTaxonomyGuards(): RoomDatabase.Builder<T> =
    addCallback(EverdoneDatabase.STORAGE_GUARDS)
