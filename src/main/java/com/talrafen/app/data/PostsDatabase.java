/*
 * Creates the app's Room database of posts at most once per process and shares it with every
 * caller of getInstance; postDao() gives the queries.
 */
package com.talrafen.app.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's store of posts. Room builds the committed PostsDatabase_Impl for it.
 */
public abstract class PostsDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "posts.db";
    /**
     * The field is volatile so a thread that reads it outside the lock sees a fully built
     * database.
     */
    private static volatile PostsDatabase instance;

    public abstract PostDao postDao();

    public static PostsDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (PostsDatabase.class) {
                if (instance == null) {
                    // The application context is used so the shared database never keeps an
                    // activity alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            PostsDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
