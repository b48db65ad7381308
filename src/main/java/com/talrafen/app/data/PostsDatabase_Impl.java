/*
 * Backs PostsDatabase with an SQLite helper whose RoomOpenHelper delegate creates, drops and
 * checks the single Post table at schema version 1. The helper is built from the factory, context
 * and name in the DatabaseConfiguration. onOpen stores the database and starts invalidation
 * tracking on Post, which refreshes the LiveData queries in PostDao. clearAllTables empties Post
 * inside a transaction and then compacts the file. postDao hands out one lazily created
 * PostDao_Impl per database instance.
 */
package com.talrafen.app.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class PostsDatabase_Impl extends PostsDatabase {
  /**
   * volatile lets the unlocked read in postDao see a fully built object published by another
   * thread.
   */
  private volatile PostDao _postDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the Delegate is the schema version this helper creates and validates.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types must mirror the Post fields: Strings are nullable TEXT except sid, and ints
        // and booleans are INTEGER NOT NULL. validateMigration expects exactly this shape.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`sid` TEXT NOT NULL, `title` TEXT, `content` TEXT, `author` TEXT, `pubDate` TEXT, `modDate` TEXT, `tnailUrl` TEXT, `webUrl` TEXT, `fullImageUrl` TEXT, `excerpt` TEXT, `searchTags` TEXT, `sectionId` INTEGER NOT NULL, `catFlags` INTEGER NOT NULL, `storyRead` INTEGER NOT NULL, `storyUpdated` INTEGER NOT NULL, `storyFavorite` INTEGER NOT NULL, `hasVideo` INTEGER NOT NULL, `storyFeatured` INTEGER NOT NULL, `photoNews` INTEGER NOT NULL, PRIMARY KEY(`sid`))");
        // The master table holds the schema hash that RoomOpenHelper checks on later opens; the
        // same hash string is passed as its first argument below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8369ba39741333147c6f5d5962d19647\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only Post is dropped; the master table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `Post`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered on the database builder.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker starts and before callbacks run, so
        // both see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column is name, SQL type, NOT NULL flag and primary-key position; sid is position 1
        // and every other column is 0.
        final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<String, TableInfo.Column>(19);
        _columnsPost.put("sid", new TableInfo.Column("sid", "TEXT", true, 1));
        _columnsPost.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsPost.put("content", new TableInfo.Column("content", "TEXT", false, 0));
        _columnsPost.put("author", new TableInfo.Column("author", "TEXT", false, 0));
        _columnsPost.put("pubDate", new TableInfo.Column("pubDate", "TEXT", false, 0));
        _columnsPost.put("modDate", new TableInfo.Column("modDate", "TEXT", false, 0));
        _columnsPost.put("tnailUrl", new TableInfo.Column("tnailUrl", "TEXT", false, 0));
        _columnsPost.put("webUrl", new TableInfo.Column("webUrl", "TEXT", false, 0));
        _columnsPost.put("fullImageUrl", new TableInfo.Column("fullImageUrl", "TEXT", false, 0));
        _columnsPost.put("excerpt", new TableInfo.Column("excerpt", "TEXT", false, 0));
        _columnsPost.put("searchTags", new TableInfo.Column("searchTags", "TEXT", false, 0));
        _columnsPost.put("sectionId", new TableInfo.Column("sectionId", "INTEGER", true, 0));
        _columnsPost.put("catFlags", new TableInfo.Column("catFlags", "INTEGER", true, 0));
        _columnsPost.put("storyRead", new TableInfo.Column("storyRead", "INTEGER", true, 0));
        _columnsPost.put("storyUpdated", new TableInfo.Column("storyUpdated", "INTEGER", true, 0));
        _columnsPost.put("storyFavorite", new TableInfo.Column("storyFavorite", "INTEGER", true, 0));
        _columnsPost.put("hasVideo", new TableInfo.Column("hasVideo", "INTEGER", true, 0));
        _columnsPost.put("storyFeatured", new TableInfo.Column("storyFeatured", "INTEGER", true, 0));
        _columnsPost.put("photoNews", new TableInfo.Column("photoNews", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPost = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPost = new TableInfo("Post", _columnsPost, _foreignKeysPost, _indicesPost);
        final TableInfo _existingPost = TableInfo.read(_db, "Post");
        // A Post table left by a migration in any other shape makes opening fail, and the message
        // prints the expected and found schemas side by side.
        if (!_infoPost.equals(_existingPost)) {
          throw new IllegalStateException("Migration didn't properly handle Post(com.talrafen.app.data.Post).\n"
                  + " Expected:\n" + _infoPost + "\n"
                  + " Found:\n" + _existingPost);
        }
      }
    }, "8369ba39741333147c6f5d5962d19647", "977d527d7afb5380de397b18ed213934");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration picks the concrete SQLite helper; this class only supplies
    // its name, context and callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only writes to Post are watched, which is enough because it is the only table.
    return new InvalidationTracker(this, "Post");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction that is always ended in finally, whether or not it
      // succeeded.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Post`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint pushes deleted pages into the main file before VACUUM rebuilds it;
      // SQLite refuses VACUUM inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PostDao postDao() {
    // Double-checked locking: the fast path skips the lock, and the second check inside it ensures
    // only one PostDao_Impl is ever created.
    if (_postDao != null) {
      return _postDao;
    } else {
      synchronized(this) {
        if(_postDao == null) {
          _postDao = new PostDao_Impl(this);
        }
        return _postDao;
      }
    }
  }
}
