package com.talrafen.app.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Declares the Post schema to Room's annotation processor, so that it writes PostDao_Impl.
 * PostsDatabase carries no @Database, since the processor would then write PostsDatabase_Impl
 * over the committed one; the app runs only PostsDatabase.
 */
@Database(entities = Post.class, version = 1, exportSchema = false)
abstract class PostsDatabaseSchema extends RoomDatabase {

    abstract PostDao postDao();
}
