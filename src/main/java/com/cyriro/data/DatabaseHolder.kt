/*
 * Opens the Room database once, on the first read of database, using the application instance as
 * its context. Builds it with the migration that takes schema version 1 to 2.
 */
package com.cyriro.data

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cyriro.App

object DatabaseHolder {
    // Adds the classic column to the questions table.
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // DEFAULT 0 gives every existing row false for the new NOT NULL column, which an ALTER
            // TABLE on a filled table requires.
            database.execSQL("ALTER TABLE questions "
                    + " ADD COLUMN classic INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Kotlin's lazy is synchronized by default, so threads that race on first access still get one
     * database instance.
     */
    private val lazyDatabase: AppDatabase by lazy {
        Room.databaseBuilder(App.instance, AppDatabase::class.java, "app-database")
                .addMigrations(MIGRATION_1_2)
                .build()
    }

    val database: AppDatabase
        get() = lazyDatabase
}
