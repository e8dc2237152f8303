/*
 * Provides the Room database for a single `questions` table and hands out one shared
 * QuestionDaoImpl built on this database. createOpenHelper builds the SQLite open helper with a
 * schema-version-2 delegate. That delegate creates or drops the table, checks its shape after a
 * migration, and on open stores the database and starts invalidation tracking on `questions`
 * before any registered callbacks run. clearAllTables empties the table inside a transaction, then
 * checkpoints the write-ahead log and vacuums.
 */
package com.cyriro.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that a DAO assigned inside the synchronized block is visible to other threads
   * reading it on the unlocked path below.
   */
  private volatile QuestionDao _questionDao;

  @Override
  public QuestionDao getQuestionDao() {
    // Double-checked locking: the unlocked check is the fast path, and the re-check under the lock
    // stops two threads that both saw null from each creating a DAO.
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
  public void clearAllTables() {
    // The base class rejects calls made on the main thread, so this must run on a background
    // thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `questions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this step is skipped if a caller's own
      // transaction is still open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables and no views, so only `questions` is
    // tracked for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "questions");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first string after the delegate equals the value createAllTables writes into
    // room_master_table, which RoomOpenHelper compares against on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      // Creates the questions table and records the schema identity hash
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types, NOT NULL flags and the primary key here must stay identical to the
        // TableInfo built in validateMigration and to the insert in QuestionDaoImpl; `answers` and
        // `distractors` hold list text written by StringListConverter.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `questions` (`serial` TEXT NOT NULL, `type` TEXT NOT NULL, `free` INTEGER NOT NULL, `classic` INTEGER NOT NULL, `knowledgeArea` TEXT NOT NULL, `subCategory` TEXT, `question` TEXT NOT NULL, `answer` TEXT NOT NULL, `answers` TEXT NOT NULL, `explanation` TEXT, `passage` TEXT, `reference` TEXT, `distractors` TEXT NOT NULL, `questionImage` TEXT, `explanationImage` TEXT, `passageImage` TEXT, PRIMARY KEY(`serial`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a353ae546a2088283578dde96e5b3197')");
      }

      // Drops the questions table
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `questions`");
      }

      // Notifies the registered callbacks that the database was created
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The null check guards the loop because the callback list may be absent.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Keeps the opened database and notifies the registered callbacks
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker is initialised before the callbacks run, so
        // callback code sees a database that is ready and tracked.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks that the existing questions table matches the expected schema
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // One entry per column, sixteen in all. The boolean marks NOT NULL, and the last argument
        // is the primary-key position: 1 only for `serial`, 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsQuestions = new HashMap<String, TableInfo.Column>(16);
        _columnsQuestions.put("serial", new TableInfo.Column("serial", "TEXT", true, 1));
        _columnsQuestions.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsQuestions.put("free", new TableInfo.Column("free", "INTEGER", true, 0));
        _columnsQuestions.put("classic", new TableInfo.Column("classic", "INTEGER", true, 0));
        _columnsQuestions.put("knowledgeArea", new TableInfo.Column("knowledgeArea", "TEXT", true, 0));
        _columnsQuestions.put("subCategory", new TableInfo.Column("subCategory", "TEXT", false, 0));
        _columnsQuestions.put("question", new TableInfo.Column("question", "TEXT", true, 0));
        _columnsQuestions.put("answer", new TableInfo.Column("answer", "TEXT", true, 0));
        _columnsQuestions.put("answers", new TableInfo.Column("answers", "TEXT", true, 0));
        _columnsQuestions.put("explanation", new TableInfo.Column("explanation", "TEXT", false, 0));
        _columnsQuestions.put("passage", new TableInfo.Column("passage", "TEXT", false, 0));
        _columnsQuestions.put("reference", new TableInfo.Column("reference", "TEXT", false, 0));
        _columnsQuestions.put("distractors", new TableInfo.Column("distractors", "TEXT", true, 0));
        _columnsQuestions.put("questionImage", new TableInfo.Column("questionImage", "TEXT", false, 0));
        _columnsQuestions.put("explanationImage", new TableInfo.Column("explanationImage", "TEXT", false, 0));
        _columnsQuestions.put("passageImage", new TableInfo.Column("passageImage", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuestions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuestions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuestions = new TableInfo("questions", _columnsQuestions, _foreignKeysQuestions, _indicesQuestions);
        // The live schema is read from the database and compared in full. For example, a migration
        // that leaves `subCategory` as NOT NULL makes equals fail, and the exception prints both
        // the expected and the found descriptions.
        final TableInfo _existingQuestions = TableInfo.read(_db, "questions");
        if (! _infoQuestions.equals(_existingQuestions)) {
          throw new IllegalStateException("Migration didn't properly handle questions(com.cyriro.data.Question).\n"
                  + " Expected:\n" + _infoQuestions + "\n"
                  + " Found:\n" + _existingQuestions);
        }
      }
    }, "a353ae546a2088283578dde96e5b3197", "8b6c4d44422fd8733160f73b37d8109e");
    // The helper comes from the factory in the Room configuration, so the database file name and
    // the SQLite implementation both follow how the database was built.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
