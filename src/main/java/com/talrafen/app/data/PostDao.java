/*
 * Defines the Room queries and writes for the Post table. List queries return LiveData sorted
 * newest pubDate first, and Room re-runs them when the table changes. The single-row lookup and
 * all writes are plain synchronous calls.
 */
package com.talrafen.app.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PostDao {
    @Query("SELECT * FROM Post ORDER BY PubDate DESC")
    LiveData<List<Post>> findAll();

    /**
     * A row matches when it shares any bit with category: catFlags 6 matches 2, 4 or 6, and also
     * 3, because 6 & 3 = 2.
     */
    @Query("SELECT * FROM Post " +
            "WHERE (catFlags & :category) " +
            "ORDER BY PubDate DESC ")
    LiveData<List<Post>> postsWithCatflags(int category);

    @Query("SELECT * FROM Post " +
            "WHERE (sectionId = :sectionId AND (catFlags & :category)) " +
            "ORDER BY PubDate DESC")
    LiveData<List<Post>> postsWithCatflagsInSection(int sectionId, int category);

    /**
     * Room returns null when no row has this sid.
     */
    @Query("SELECT * FROM Post " +
            "WHERE sid = :sid")
    Post postWithId(String sid);

    /**
     * Substring match on the tag text; a % or _ inside searchText also acts as a LIKE wildcard.
     */
    @Query("SELECT * FROM Post WHERE searchTags LIKE '%' || :searchText || '%' ORDER BY PubDate DESC;")
    LiveData<List<Post>> getSearchedPosts(String searchText);

    @Query("SELECT * FROM Post WHERE storyFavorite = 1 ORDER BY PubDate DESC;")
    LiveData<List<Post>> favouritePosts();

    @Query("SELECT * FROM Post WHERE sectionId = 1 AND photoNews = 1 ORDER BY PubDate DESC;")
    LiveData<List<Post>> photoNews();

    /**
     * Uses Room's default ABORT conflict rule, so saving a sid that already exists throws a
     * constraint exception.
     */
    @Insert
    void save(final Post post);

    @Delete
    void delete(Post post);

    @Update
    void update(final Post post);

    @Query("UPDATE Post SET storyFavorite = :storyFavorite WHERE sid = :sid")
    void setPostFavourite(int storyFavorite, String sid);

    /**
     * Only an unread row changes; a row already read is left untouched.
     */
    @Query("UPDATE Post SET storyRead = 1 WHERE sid = :sid AND storyRead = 0")
    void setPostRead(String sid);

    /**
     * A row with an existing sid is replaced whole, so its stored storyRead and storyFavorite
     * values are overwritten by the incoming objects.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAll(List<Post> posts);

    @Query("DELETE FROM Post WHERE sid = :sid")
    void deletePostWithId(String sid);

    /**
     * The date comparison is a text comparison; favourite rows are kept whatever their date.
     */
    @Query("DELETE FROM Post WHERE pubDate < :pubDate AND storyFavorite = 0")
    void deletePostBeforePubdate(String pubDate);
}
