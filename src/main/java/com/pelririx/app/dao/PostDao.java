package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.PostDO;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a local store of posts, keyed by post code and capped by maxPostCount on each save.
 */
public class PostDao {
    private static PostDao instance;
    private Context context;
    private int maxPostCount = 1000;

    private PostDao(Context context) {
        this.context = context;
    }

    public static PostDao getInstance(Context context) {
        if (instance == null) {
            synchronized (PostDao.class) {
                instance = new PostDao(context);
            }
        }
        return instance;
    }

    /**
     * An empty list leaves the store untouched. Stored posts sharing a code with an incoming post
     * are deleted and replaced by the incoming one. The caller's list is extended in place with
     * the older posts that are kept.
     */
    public void savePosts(List<PostDO> incomingPosts) {
        if (incomingPosts.size() != 0) {
            List<PostDO> _posts = PostDO.listAll(PostDO.class, "time DESC");
            List<PostDO> tempPost = new ArrayList<>();
            for (PostDO _post : _posts) {
                for (PostDO post : incomingPosts) {
                    if (_post.getCode().equals(post.getCode())) {
                        try {
                            _post.delete();
                        } catch (Exception e) {
                        }
                        tempPost.add(_post);
                    }
                }
            }

            // Drops the replaced rows so the loop below does not keep them again.
            _posts.removeAll(tempPost);
            tempPost.clear();

            // Keep the newest stored posts up to the limit; indexes past the end are skipped, and
            // the rows past the limit are deleted
            for (int i = 0; i < (maxPostCount - incomingPosts.size()); i++) {
                try {
                    tempPost.add(_posts.get(i));
                } catch (Exception e) {
                }
            }
            for (int i = Math.max(0, maxPostCount - incomingPosts.size()); i < _posts.size(); i++) {
                _posts.get(i).delete();
            }

            // Incoming posts come first and kept older ones follow, newest first. Example: with a
            // cap of 1000 and 30 incoming posts, at most 970 stored posts are kept.
            incomingPosts.addAll(tempPost);

            for (PostDO _post : incomingPosts) {
                _post.save();
            }
        }
    }

    /**
     * Only the first post with this code is changed; an unknown code does nothing.
     */
    public void setCommentCount(String postCode, long cmtCount) {
        List<PostDO> postDOS = findPosts("code = ?", postCode);
        if (postDOS.size() > 0) {
            postDOS.get(0).setCommentCount(cmtCount);
            postDOS.get(0).save();
        }
    }

    public void setLikeCount(String postCode, long likeCount) {
        List<PostDO> postDOS = findPosts("code = ?", postCode);
        if (postDOS.size() > 0) {
            postDOS.get(0).setLikeCount(likeCount);
            postDOS.get(0).save();
        }
    }

    /**
     * Newest first, the order the feed shows them in.
     */
    public List<PostDO> getAllPosts() {
        List<PostDO> _posts = PostDO.listAll(PostDO.class, "time DESC");
        return _posts;
    }

    private List<PostDO> findPosts(String key, String value) {
        return PostDO.find(PostDO.class, key, value);
    }
}
