package com.cyriro.data;

import androidx.room.k_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  private volatile QuestionDao _questionDao;

  @Override
  public QuestionDao getQuestionDao() {
    if (_questionDao != null) {
      return _questionDao;
    } else {
      synchronized(this) {
        if(_questionDao == null) {
          _questionDao = new QuestionDaoImpl(this);
        }
        return _questionDao;
      }
    }
  }

  @Override
  protected androidx.room.f_2 d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.f_2(this, _shadowTablesMap, _viewTables, "questions");
  }

  @Override
  protected d.h.a.c_2 a(androidx.room.a config) {
    final k_2 _openCallback = new k_2(config, new k_2.a(2) {
      // Creates the questions table and records the schema identity hash
      @Override
      public void a(d.h.a.b _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `questions` (`serial` TEXT NOT NULL, `type` TEXT NOT NULL, `free` INTEGER NOT NULL, `classic` INTEGER NOT NULL, `knowledgeArea` TEXT NOT NULL, `subCategory` TEXT, `question` TEXT NOT NULL, `answer` TEXT NOT NULL, `answers` TEXT NOT NULL, `explanation` TEXT, `passage` TEXT, `reference` TEXT, `distractors` TEXT NOT NULL, `questionImage` TEXT, `explanationImage` TEXT, `passageImage` TEXT, PRIMARY KEY(`serial`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a353ae546a2088283578dde96e5b3197')");
      }

      // Drops the questions table
      @Override
      public void b(d.h.a.b _db) {
        _db.execSQL("DROP TABLE IF EXISTS `questions`");
      }

      // Notifies the registered callbacks that the database was created
      @Override
      protected void c(d.h.a.b _db) {
        if (AppDatabase_Impl.this.g != null) {
          int _size = AppDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.g.get(_i).a(_db);
          }
        }
      }

      // Keeps the opened database and notifies the registered callbacks
      @Override
      public void d(d.h.a.b _db) {
        AppDatabase_Impl.this.a_4 = _db;
        AppDatabase_Impl.this.a(_db);
        if (AppDatabase_Impl.this.g != null) {
          int _size = AppDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.g.get(_i).b(_db);
          }
        }
      }

      @Override
      public void e(d.h.a.b _db) {
      }

      @Override
      public void f(d.h.a.b _db) {
        androidx.room.p.b.a(_db);
      }

      // Checks that the existing questions table matches the expected schema
      @Override
      protected void g(d.h.a.b _db) {
        final HashMap<String, androidx.room.p.c_2.a> _columnsQuestions = new HashMap<String, androidx.room.p.c_2.a>(16);
        _columnsQuestions.put("serial", new androidx.room.p.c_2.a("serial", "TEXT", true, 1));
        _columnsQuestions.put("type", new androidx.room.p.c_2.a("type", "TEXT", true, 0));
        _columnsQuestions.put("free", new androidx.room.p.c_2.a("free", "INTEGER", true, 0));
        _columnsQuestions.put("classic", new androidx.room.p.c_2.a("classic", "INTEGER", true, 0));
        _columnsQuestions.put("knowledgeArea", new androidx.room.p.c_2.a("knowledgeArea", "TEXT", true, 0));
        _columnsQuestions.put("subCategory", new androidx.room.p.c_2.a("subCategory", "TEXT", false, 0));
        _columnsQuestions.put("question", new androidx.room.p.c_2.a("question", "TEXT", true, 0));
        _columnsQuestions.put("answer", new androidx.room.p.c_2.a("answer", "TEXT", true, 0));
        _columnsQuestions.put("answers", new androidx.room.p.c_2.a("answers", "TEXT", true, 0));
        _columnsQuestions.put("explanation", new androidx.room.p.c_2.a("explanation", "TEXT", false, 0));
        _columnsQuestions.put("passage", new androidx.room.p.c_2.a("passage", "TEXT", false, 0));
        _columnsQuestions.put("reference", new androidx.room.p.c_2.a("reference", "TEXT", false, 0));
        _columnsQuestions.put("distractors", new androidx.room.p.c_2.a("distractors", "TEXT", true, 0));
        _columnsQuestions.put("questionImage", new androidx.room.p.c_2.a("questionImage", "TEXT", false, 0));
        _columnsQuestions.put("explanationImage", new androidx.room.p.c_2.a("explanationImage", "TEXT", false, 0));
        _columnsQuestions.put("passageImage", new androidx.room.p.c_2.a("passageImage", "TEXT", false, 0));
        final HashSet<androidx.room.p.c_2.b> _foreignKeysQuestions = new HashSet<androidx.room.p.c_2.b>(0);
        final HashSet<androidx.room.p.c_2.d_2> _indicesQuestions = new HashSet<androidx.room.p.c_2.d_2>(0);
        final androidx.room.p.c_2 _infoQuestions = new androidx.room.p.c_2("questions", _columnsQuestions, _foreignKeysQuestions, _indicesQuestions);
        final androidx.room.p.c_2 _existingQuestions = androidx.room.p.c_2.a(_db, "questions");
        if (! _infoQuestions.equals(_existingQuestions)) {
          throw new IllegalStateException("Migration didn't properly handle questions(com.cyriro.data.Question).\n"
                  + " Expected:\n" + _infoQuestions + "\n"
                  + " Found:\n" + _existingQuestions);
        }
      }
    }, "a353ae546a2088283578dde96e5b3197", "8b6c4d44422fd8733160f73b37d8109e");
    final d.h.a.c_2.b.a _sqliteConfigBuilder = d.h.a.c_2.b.a(config.b);
    _sqliteConfigBuilder.a(config.c);
    _sqliteConfigBuilder.a(_openCallback);
    final d.h.a.c_2.b _sqliteConfig = _sqliteConfigBuilder.a();
    final d.h.a.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }
}
