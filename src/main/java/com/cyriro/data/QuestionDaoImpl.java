/*
 * Maps Question objects to rows of the `questions` table and back. Writes go through one insertion
 * adapter that binds sixteen fields in column order under INSERT OR REPLACE, so a row whose serial
 * already exists overwrites the old row. The two list fields travel as text through
 * StringListConverter, turned into text on write and parsed back on read. deleteAll and insertAll
 * each run in their own transaction. getAll builds one Question per row, skipping rows whose type
 * is 'Multiple Correct Response'. Each method first calls assertNotSuspendingTransaction on the
 * database.
 */
package com.cyriro.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unchecked")
public final class QuestionDaoImpl implements QuestionDao {
  /**
   * The same database instance drives the transactions, the queries, the insertion adapter and the
   * shared delete statement.
   */
  private final RoomDatabase __db;

  /**
   * A single converter serves both directions: toJson on insert and parseStringList on read.
   */
  private final StringListConverter converters = new StringListConverter();

  private final EntityInsertionAdapter<Question> __insertionAdapterOfQuestion;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public QuestionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles createQuery once and rebinds it for each Question it inserts.
    this.__insertionAdapterOfQuestion = new EntityInsertionAdapter<Question>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order must match the bind indices 1 to 16 below. Because of REPLACE, a
        // duplicate serial replaces the earlier row instead of failing, so within one insertAll
        // call the later element wins.
        return "INSERT OR REPLACE INTO `questions`(`serial`,`type`,`free`,`classic`,`knowledgeArea`,`subCategory`,`question`,`answer`,`answers`,`explanation`,`passage`,`reference`,`distractors`,`questionImage`,`explanationImage`,`passageImage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Question value) {
        // A null field is bound as SQL NULL; for the NOT NULL columns (serial, type,
        // knowledgeArea, question, answer) SQLite then rejects the row with a constraint error.
        if (value.getSerial() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerial());
        }
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0, and getAll reads any nonzero value back as true.
        _tmp = value.isFree() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isClassic() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        if (value.getKnowledgeArea() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getKnowledgeArea());
        }
        if (value.getSubCategory() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubCategory());
        }
        if (value.getQuestion() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getQuestion());
        }
        if (value.getAnswer() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAnswer());
        }
        // The list is stored as converter text. If the converter returns null, the NOT NULL
        // `answers` column makes the insert fail, and the same holds for distractors at index 13.
        final String _tmp_2 = converters.toJson(value.getAnswers());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        if (value.getExplanation() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getExplanation());
        }
        if (value.getPassage() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPassage());
        }
        if (value.getReference() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getReference());
        }
        final String _tmp_3 = converters.toJson(value.getDistractors());
        if (_tmp_3 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_3);
        }
        if (value.getQuestionImage() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getQuestionImage());
        }
        if (value.getExplanationImage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getExplanationImage());
        }
        if (value.getPassageImage() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPassageImage());
        }
      }
    };
    // One compiled DELETE statement is kept and reused; each acquire must be paired with a
    // release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM questions";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in the finally block after
    // endTransaction, so it goes back to the shared slot even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows that this call returns is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insertAll(final Collection<Question> questions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole collection is inserted in one transaction. If any row throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the rows already written
      // in this batch. An empty collection commits nothing.
      __insertionAdapterOfQuestion.insert(questions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Question> getAll() {
    // Rows of the excluded type are never returned, even though insertAll stores them.
    final String _sql = "SELECT * FROM questions WHERE type != 'Multiple Correct Response'";
    // The query takes no bind arguments, hence the count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indices are looked up once by name, so the column order of SELECT * does not
      // matter; a missing column throws before any row is read.
      final int _cursorIndexOfSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "serial");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFree = CursorUtil.getColumnIndexOrThrow(_cursor, "free");
      final int _cursorIndexOfClassic = CursorUtil.getColumnIndexOrThrow(_cursor, "classic");
      final int _cursorIndexOfKnowledgeArea = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgeArea");
      final int _cursorIndexOfSubCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "subCategory");
      final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
      final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
      final int _cursorIndexOfAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "answers");
      final int _cursorIndexOfExplanation = CursorUtil.getColumnIndexOrThrow(_cursor, "explanation");
      final int _cursorIndexOfPassage = CursorUtil.getColumnIndexOrThrow(_cursor, "passage");
      final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
      final int _cursorIndexOfDistractors = CursorUtil.getColumnIndexOrThrow(_cursor, "distractors");
      final int _cursorIndexOfQuestionImage = CursorUtil.getColumnIndexOrThrow(_cursor, "questionImage");
      final int _cursorIndexOfExplanationImage = CursorUtil.getColumnIndexOrThrow(_cursor, "explanationImage");
      final int _cursorIndexOfPassageImage = CursorUtil.getColumnIndexOrThrow(_cursor, "passageImage");
      // The list is sized from the row count so that it does not grow while filling.
      final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Question _item;
        final String _tmpSerial;
        _tmpSerial = _cursor.getString(_cursorIndexOfSerial);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final boolean _tmpFree;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFree);
        _tmpFree = _tmp != 0;
        final boolean _tmpClassic;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfClassic);
        _tmpClassic = _tmp_1 != 0;
        final String _tmpKnowledgeArea;
        _tmpKnowledgeArea = _cursor.getString(_cursorIndexOfKnowledgeArea);
        final String _tmpSubCategory;
        _tmpSubCategory = _cursor.getString(_cursorIndexOfSubCategory);
        final String _tmpQuestion;
        _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        final String _tmpAnswer;
        _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
        final List<String> _tmpAnswers;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfAnswers);
        // The stored text is turned back into a list with the same converter that wrote it.
        _tmpAnswers = converters.parseStringList(_tmp_2);
        final String _tmpExplanation;
        _tmpExplanation = _cursor.getString(_cursorIndexOfExplanation);
        final String _tmpPassage;
        _tmpPassage = _cursor.getString(_cursorIndexOfPassage);
        final String _tmpReference;
        _tmpReference = _cursor.getString(_cursorIndexOfReference);
        final List<String> _tmpDistractors;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfDistractors);
        _tmpDistractors = converters.parseStringList(_tmp_3);
        final String _tmpQuestionImage;
        _tmpQuestionImage = _cursor.getString(_cursorIndexOfQuestionImage);
        final String _tmpExplanationImage;
        _tmpExplanationImage = _cursor.getString(_cursorIndexOfExplanationImage);
        final String _tmpPassageImage;
        _tmpPassageImage = _cursor.getString(_cursorIndexOfPassageImage);
        // Arguments are positional and most are Strings, so reordering Question's constructor
        // parameters would silently swap fields rather than fail to compile.
        _item = new Question(_tmpSerial,_tmpType,_tmpFree,_tmpClassic,_tmpKnowledgeArea,_tmpSubCategory,_tmpQuestion,_tmpAnswer,_tmpAnswers,_tmpExplanation,_tmpPassage,_tmpReference,_tmpDistractors,_tmpQuestionImage,_tmpExplanationImage,_tmpPassageImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in the finally block, so both are freed
      // even if building a Question throws.
      _cursor.close();
      _statement.release();
    }
  }
}
