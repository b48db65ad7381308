/*
 * Gives the UI access to stored posts. Queries go straight to the DAO and come back as LiveData.
 * Saves and deletes are queued on one background thread, so they run one at a time in the order
 * they were requested. The DAO comes from the shared database instance fetched in the constructor,
 * and the queue is shut down when the view model is cleared.
 */
package com.talrafen.app;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostDao;
import com.talrafen.app.data.PostsDatabase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PostViewModel extends AndroidViewModel {

    private PostDao postDao;
    private ExecutorService executorService;


    public PostViewModel(Application application) {
        super(application);
        postDao = PostsDatabase.getInstance(application).postDao();
        // One worker thread means writes never overlap and keep their call order.
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCleared() {
        // Writes already queued still run
        executorService.shutdown();
    }

    LiveData<List<Post>> getAllPosts() {
        //LiveData objects work only when observed !!
        return postDao.findAll();
    }

    void saveAll(List<Post> posts) {
        executorService.execute( () -> postDao.saveAll(posts));
    }

    void save(Post post) {
        executorService.execute( () -> postDao.save(post));
    }

    void delete(Post post) {
        executorService.execute( () -> postDao.delete(post));
    }

    LiveData<List<Post>> postsWithCatflagsInSection(int section, int catflags) {
        return postDao.postsWithCatflagsInSection(section, catflags);
    }

    LiveData<List<Post>> favouritePosts() {
        return postDao.favouritePosts();
    }

    LiveData<List<Post>> photoNews() {
        return postDao.photoNews();
    }

    LiveData<List<Post>> postsWithCatflags(int catflags) {
        return postDao.postsWithCatflags(catflags);
    }

    LiveData<List<Post>> getSearchedPosts(String searchString) { return postDao.getSearchedPosts(searchString); }

    /**
     * Unlike the other queries, this returns the post directly and runs on the caller's thread.
     */
    Post postWithId(String id) { return postDao.postWithId(id); }
}
