/*
 * Room database holding the questions table at version 2, with string lists stored through
 * StringListConverter.
 */
package com.cyriro.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [Question::class], version = 2)
@TypeConverters(StringListConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract val questionDao: QuestionDao
}
