/*
 * Room queries for questions. getAll leaves out Multiple Correct Response questions, insertAll
 * replaces rows that have the same key, and deleteAll empties the table.
 */
package com.cyriro.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuestionDao {
    @Query("SELECT * FROM questions WHERE type != 'Multiple Correct Response'")
    fun getAll(): List<Question>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(questions: Collection<Question>)

    @Query("DELETE FROM questions")
    fun deleteAll()
}
