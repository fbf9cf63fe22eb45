/*
 * Central repository for feed posts, created once through getInstance. It creates posts (uploading
 * an image first when there is one), passes likes, reposts and comments through to ServerApi, and
 * pages the feed through two size-limited circular caches backed by a local PostDao database. Each
 * fetchPosts success stores the server's maxLastUpdatedOn in SessionPrefs, and later tail fetches
 * send that value back. The volatile flags initLoading, tailLoading and frontLoading allow one
 * request at a time per direction, and PostFetchTask waits until initLoading clears before it
 * pages. The in-memory posts list is what removePost, updatePost and updateCommentCount edit, and
 * the edited counts are also written to the database.
 */
package com.pelririx.app.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.dao.PostDao;
import com.pelririx.app.model.PostHelperType;
import com.pelririx.app.model.db.PostDO;
import com.pelririx.app.model.request.CreatePostReq;
import com.pelririx.app.model.request.FetchPostsByDeepLinkReq;
import com.pelririx.app.model.request.GetPostReq;
import com.pelririx.app.model.request.GetUserProfileByDeepLinkReq;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.PostRes;
import com.pelririx.app.model.response.Posts;
import com.pelririx.app.model.response.UploadFileRes;
import com.pelririx.app.network.NetworkRequestManager;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.CustomCircularSizeLimitedList;
import com.pelririx.app.utils.JsonUtils;
import com.pelririx.app.utils.URLFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRepository {
    private static PostRepository instance;
    private NetworkRequestManager httpClient;
    private DocumentUploadManager fileUploader;
    /**
     * Parsed responses keyed by deep-link value, or by "MY_POST" for the user's own posts.
     */
    private Map<String, PostRes> responseCache;
    /**
     * Both caches are built with pageSize (30) as their first argument; the tail cache serves
     * newer pages and the front cache serves older ones.
     */
    private CustomCircularSizeLimitedList<Posts> tailCache;
    private CustomCircularSizeLimitedList<Posts> frontCache;
    private ServerApi postService;
    private Context context;
    private PostDao postDatabase;
    private String cameraPath;
    private String galleryPath;
    private ExecutorService executor;
    private int pageOffset = 0;
    private int pageSize = 30;
    /**
     * Set just before a request starts and cleared in its callbacks, so a second call made while a
     * request is in flight returns without starting another.
     */
    private volatile boolean frontLoading, tailLoading, initLoading;
    /**
     * Live list shared with callers through getPosts; setPosts refills this same object rather
     * than replacing it.
     */
    private List<Posts> posts = new ArrayList<Posts>();


    /**
     * Only the application context is kept, so the singleton does not hold an Activity; the
     * collaborators are handed the context exactly as passed in.
     */
    private PostRepository(Context context) {
        this.context = context.getApplicationContext();
        fileUploader = new DocumentUploadManager(context);
        postService = ServerApi.getInstance(context);
        postDatabase = PostDao.getInstance(context);
        httpClient = new NetworkRequestManager(context);
        tailCache = new CustomCircularSizeLimitedList<Posts>(pageSize, false);
        frontCache = new CustomCircularSizeLimitedList<Posts>(pageSize, true);
        // Four worker threads, used by saveToDatabase for mapping, image preloading and database
        // writes.
        executor = Executors.newFixedThreadPool(4);
        responseCache = new HashMap<>();
    }

    /**
     * Lazily builds the single instance on first call; every later call returns that instance and
     * ignores its argument.
     */
    public static PostRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (PostRepository.class) {
                instance = new PostRepository(context);
            }
        }
        return instance;
    }

    /**
     * Two stages: the file is uploaded first, and the post is created only after the upload
     * succeeds. An error from either stage goes to the same responseCallback, so the caller cannot
     * tell which stage failed.
     */
    public void createPostWithImage(final CreatePostReq createPostReq, File file, final ResponseCallback responseCallback) {
        fileUploader.upload(file, new ResponseCallback<UploadFileRes>() {
            @Override
            public void onSuccess(UploadFileRes response) {
                List<String> imageList = new ArrayList<>();
                // Only the first uploaded file is used; its id becomes the post's single image
                // URL, replacing any URLs already on the request.
                String imageUrl = AppUtils.getImageUrl(response.getUploadedFiles().get(0).getFileId());
                imageList.add(imageUrl);
                createPostReq.getPost().setUrls(imageList);
                createPostReq.getPost().setType("IMAGE");
                postService.createPost(createPostReq, new ResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        responseCallback.onSuccess(response);
                    }

                    @Override
                    public void onError(BaseRes.Error error) {
                        responseCallback.onError(error);
                    }
                });
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    /**
     * Sends the request unchanged, so the post type must already be set by the caller.
     */
    public void createPost(CreatePostReq req, final ResponseCallback responseCallback) {
        postService.createPost(req, new ResponseCallback<Object>() {
            @Override
            public void onSuccess(Object response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    public void createQuotePost(CreatePostReq req, final ResponseCallback responseCallback) {
        // Overwrites the type on the caller's own request object before sending it.
        req.getPost().setType("QUOTE");
        postService.createPost(req, new ResponseCallback<Object>() {
            @Override
            public void onSuccess(Object response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }


    /**
     * Only latest=true reaches the server; latest=false answers onError(null) synchronously,
     * without a null check on responseCallback.
     */
    public void fetchPosts(String offsetPostCode, int pageSize, boolean latest, long maxLastUpdatedOn, final ResponseCallback responseCallback) {
        if(!latest) {
            responseCallback.onError(null);
            return;
        }
        GetPostReq getPostReq = new GetPostReq();
        getPostReq.setPageSize(pageSize);
        getPostReq.setOffsetPostCode(offsetPostCode);
        getPostReq.setLatest(latest);
        getPostReq.setMaxLastUpdatedOn(maxLastUpdatedOn);
        postService.fetchAllPosts(getPostReq, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The stored value is read back by fetchTailPosts as maxLastUpdatedOn for its next
                // request.
                PostRes postRes = JsonUtils.fromJson(response, PostRes.class);
                SessionPrefs.setMaxLastUpdatedOn(context, postRes.getMaxLastUpdatedOn());

                if(!latest) {
                    addToFrontCache(postRes.getPosts());
                }
                if (responseCallback != null) {
                    try {
                        // Reverses the post list in place before the callback sees it; for
                        // example, a server order of [A, B, C] reaches the callback as [C, B, A].
                        // Any exception here, such as a null post list, is swallowed and the
                        // callback still runs.
                        Collections.reverse(postRes.getPosts());
                    } catch (Exception e) {
                    }
                    responseCallback.onSuccess(postRes);
                }
            }
            @Override
            public void onError(BaseRes.Error error) {
                if (responseCallback != null)
                    responseCallback.onError(error);
            }
        });
    }

    public void likePost(final String postCode, boolean like, final ResponseCallback responseCallback) {
        postService.likePost(postCode, like, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    public void fetchLikes(Map<String, String> req, final ResponseCallback responseCallback) {
        postService.fetchLikes(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    public void fetchReposts(Map<String, String> req, final ResponseCallback responseCallback) {
        postService.fetchReposts(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    public void getComments(Map<String, String> req, final ResponseCallback responseCallback) {
        postService.fetchComments(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                responseCallback.onSuccess(response);
            }

            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    public void deleteComment(Map<String, String> req, final ResponseCallback responseCallback) {
        postService.deleteComment(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    public void createComment(Map<String, String> req, final ResponseCallback responseCallback) {
        postService.postComment(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    public void repostPost(Map<String, String> req, final ResponseCallback responseCallback) {
        postService.repostPost(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });
    }

    /**
     * Contacts the server only when the database holds no posts; otherwise it returns at once and
     * leaves initLoading untouched. The given responseCallback is not called on any path, so
     * completion can be seen only through initLoading.
     */
    public void loadInitialPosts(final ResponseCallback responseCallback) {
        List<Posts> posts = loadCachedPosts();
        if (posts.size() <= 0) {
            // Set before the request so that a PostFetchTask of type FETCH_POSTS polls until this
            // chain ends.
            initLoading = true;
            fetchPosts("", pageSize, true, 0, new ResponseCallback<PostRes>() {
                @Override
                public void onSuccess(final PostRes response) {
                    // The posts arrive already reversed by fetchPosts, so they are saved in that
                    // reversed order.
                    saveToDatabase(response.getPosts());
                    // The follow-up uses the last post's code and time as its offset. Since it
                    // passes latest=false, fetchPosts answers onError at once, and that handler is
                    // what clears initLoading. With no posts there is no follow-up to clear it.
                    if (response != null && response.getPosts() != null && response.getPosts().size() > 0) {
                        // After the reversal, the last element is the post the server sent first.
                        fetchPosts(response.getPosts().get(response.getPosts().size() - 1).getCode(), pageSize, false, response.getPosts().get(response.getPosts().size() - 1).getTime(), new ResponseCallback<Object>() {
                            @Override
                            public void onSuccess(Object response) {
                                initLoading = false;
                            }

                            @Override
                            public void onError(BaseRes.Error error) {
                                initLoading = false;
                            }
                        });
                    } else {
                        initLoading = false;
                    }
                }

                @Override
                public void onError(BaseRes.Error error) {
                    initLoading = false;
                }
            });
        }
    }

    /**
     * Goes straight to NetworkRequestManager instead of ServerApi, posting a deep-link filter to
     * the fetch-all-posts URL. Unlike fetchPosts, it does not reverse the posts or update
     * SessionPrefs.
     */
    public void fetchPostsByDeepLink(final String entity, final String value, String offsetCode, String size, final ResponseCallback responseCallback) {
        FetchPostsByDeepLinkReq req = new FetchPostsByDeepLinkReq();
        GetUserProfileByDeepLinkReq.DeepLinkFilter deepLinkFilter = new GetUserProfileByDeepLinkReq.DeepLinkFilter();
        deepLinkFilter.setValue(value);
        deepLinkFilter.setEntity(entity);
        req.setDeepLinkFilter(deepLinkFilter);
        req.setOffsetPostCode(offsetCode);
        req.setPageSize(size);
        httpClient.requestWithEtag(Request.Method.POST, URLFactory.getURL(URLFactory.Request.FETECH_ALL_POST), JsonUtils.toJson(req, FetchPostsByDeepLinkReq.class), new NetworkRequestManager.ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                PostRes postRes = JsonUtils.fromJson(response, PostRes.class);
                // Cached under the value alone, so two entities that share the same value
                // overwrite each other's entry.
                responseCache.put(value, postRes);
                responseCallback.onSuccess(postRes);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        }, null);
    }

    /**
     * Always asks for the newest page of pageSize posts with no offset code; time is sent as
     * maxLastUpdatedOn.
     */
    public void fetchMyPosts(final ResponseCallback responseCallback, long time) {
        GetPostReq req = new GetPostReq();
        req.setLatest(true);
        req.setOffsetPostCode(null);
        req.setPageSize(pageSize);
        req.setMaxLastUpdatedOn(time);
        postService.fetchPersonalPosts(req, new ResponseCallback<PostRes>() {
            @Override
            public void onSuccess(PostRes response) {
                // The cached PostRes holds the same list that is reversed on the next line, so the
                // cache also ends up holding the reversed order.
                responseCache.put("MY_POST", response);
                Collections.reverse(response.getPosts());
                responseCallback.onSuccess(response);
            }
            @Override
            public void onError(BaseRes.Error error) {
                responseCallback.onError(error);
            }
        });

    }

    /**
     * Returns the live map, so callers see and can change later entries.
     */
    public Map<String, PostRes> getResponseCache() {
        return responseCache;
    }

    /**
     * Returns at once; the mapping and the database write happen later on an executor thread, so
     * the given list is read after this call and should not be changed meanwhile.
     */
    public void saveToDatabase(final List<Posts> posts) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<PostDO> _posts = new ArrayList<>();
                for(Posts post : posts) {
                    PostDO postDO = new PostDO();
                    postDO.setCode(post.getCode());
                    postDO.setCommentCount(post.getCommentCount());
                    postDO.setLikeCount(post.getLikeCount());
                    postDO.setLikedByMe(post.isLikedByMe());
                    postDO.setPostedByMe(post.isPostedByMe());
                    postDO.setProfileName(post.getProfileName());
                    postDO.setProfileThumbUrl(post.getProfileThumbUrl());
                    postDO.setProfileType(post.getProfileType());
                    postDO.setQuotedBy(post.getQuotedBy());
                    postDO.setRepostCount(post.getRepostCount());
                    postDO.setReposted(post.isReposted());
                    postDO.setText(post.getText());
                    postDO.setTime(post.getTime());
                    postDO.setType(post.getType());
                    // PostDO holds one URL, so only the first URL of a post is saved and any
                    // others are dropped.
                    if(post.getUrls() != null && post.getUrls().size() > 0) {
                        postDO.setUrls(post.getUrls().get(0));
                    }
                    _posts.add(postDO);
                    // Preload the post image and the profile thumbnail
                    try {
                        if(post.getUrls() != null && post.getUrls().size() > 0) {
                            Glide.with(context)
                                    .load(AppUtils.getGlideUrl(post.getUrls().get(0), 100, 100, context.getApplicationContext())).preload();
                        }

                        Glide.with(context)
                                .load(AppUtils.getGlideUrl(post.getProfileThumbUrl(), 100, 100, context.getApplicationContext())).preload();
                    } catch (Exception e) {}

                }
                // All posts in the batch are written in a single call after the loop.
                postDatabase.savePosts(_posts);
            }
        };
        executor.execute(task);
    }

    /**
     * Resets the traversal point to 0 before inserting, so the next retrieve starts from the
     * beginning. Preload errors are swallowed per post, and insert errors are only printed.
     */
    public void addToTailCache(List<Posts> posts) {
        tailCache.setTraversalPoint(0);
        for(Posts post : posts) {
            try {
                if(post.getUrls() != null && post.getUrls().size() > 0) {
                    Glide.with(context).load(AppUtils.getGlideUrl(post.getUrls().get(0), 100, 100, context.getApplicationContext())).preload();
                }

                Glide.with(context).load(AppUtils.getGlideUrl(post.getProfileThumbUrl(), 100, 100, context.getApplicationContext())).preload();
            } catch (Exception e) {}
        }
        try {
            tailCache.insert(posts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as addToTailCache, except that preload errors are not caught here, so a Glide failure
     * on any post propagates before the insert runs.
     */
    public void addToFrontCache(List<Posts> posts) {
        frontCache.setTraversalPoint(0);
        for(Posts post : posts) {
            if(post.getUrls() != null && post.getUrls().size() > 0) {
                Glide.with(context).load(AppUtils.getGlideUrl(
                        post.getUrls().get(0), 100, 100, context.getApplicationContext())).preload();
            }

            Glide.with(context).load(AppUtils.getGlideUrl(post.getProfileThumbUrl(), 100, 100, context.getApplicationContext())).preload();
        }
        try {
            frontCache.insert(posts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to pageSize / 2 (15) older posts from the front cache, counted relative to
     * lastPost. While a front request is already in progress it returns an empty list and starts
     * nothing.
     */
    public List<Posts> fetchFrontPosts(final ResponseCallback responseCallback, Posts lastPost) {
        List<Posts> list = new ArrayList<>();
        if (!frontLoading) {
            frontLoading = true;
            frontCache.getSize();
            list = frontCache.retrieveFrontList(pageSize / 2, lastPost);

            String postCode = null;
            // The offset comes from the last cached entry when there is one, else from lastPost;
            // with neither there is nothing to fetch.
            if (frontCache.getList().size() > 0) {
                // lastPost is replaced here so that the time sent below matches the offset code.
                lastPost = frontCache.getList().get(frontCache.getList().size() - 1);
                postCode = frontCache.getList().get(frontCache.getList().size() - 1).getCode();
            } else if (lastPost != null) {
                postCode = lastPost.getCode();
            }

            if (postCode != null) {
                // Because latest is false, fetchPosts answers onError(null) right away, so
                // frontLoading is cleared and responseCallback gets the error before this method
                // returns.
                fetchPosts(postCode, pageSize / 2, false, lastPost.getTime(), new ResponseCallback<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        frontLoading = false;
                        if (responseCallback != null) {
                            responseCallback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(BaseRes.Error error) {
                        frontLoading = false;
                        if (responseCallback != null) {
                            responseCallback.onError(error);
                        }
                    }
                });
            } else {
                frontLoading = false;
            }

        }
        return list;
    }

    /**
     * Returns cached posts at once; newer posts arrive later through responseCallback. On a first
     * call with a non-empty database, the database posts go into the tail cache and a fresh
     * database read is returned, with no network request and no change to tailLoading.
     */
    public List<Posts> fetchTailPosts(final ResponseCallback responseCallback, Posts lastPost, boolean firstTime) {
        if (firstTime) {
            List<Posts> cachedPosts = loadCachedPosts();
            if (cachedPosts.size() > 0) {
                addToTailCache(cachedPosts);
                return loadCachedPosts();
            }
        }

        List<Posts> list = new ArrayList<Posts>();
        if (!tailLoading) {
            tailLoading = true;
            // Up to pageSize (30) cached posts, counted relative to lastPost, are read before the
            // request starts.
            list = tailCache.retrieveTailList(pageSize, lastPost);

            if (tailCache.getList().size() > 0) {
                // The offset is the code of the first cached entry; half a page (15) of posts is
                // requested, bounded by the maxLastUpdatedOn saved from the previous fetch.
                fetchPosts(tailCache.getList().get(0).getCode(), pageSize / 2, true, SessionPrefs.getMaxLastUpdatedOn(context), new ResponseCallback<PostRes>() {
                    @Override
                    public void onSuccess(PostRes response) {
                        tailLoading = false;
                        addToTailCache(response.getPosts());
                        saveToDatabase(response.getPosts());
                        if (responseCallback != null) {
                            responseCallback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(BaseRes.Error error) {
                        tailLoading = false;
                        if (responseCallback != null) {
                            responseCallback.onError(error);
                        }
                    }
                });
            } else {
                // With an empty tail cache there is no offset code, so an empty code is sent.
                fetchPosts("", pageSize / 2, true, SessionPrefs.getMaxLastUpdatedOn(context), new ResponseCallback<PostRes>() {
                    @Override
                    public void onSuccess(PostRes response) {
                        tailLoading = false;
                        addToTailCache(response.getPosts());
                        saveToDatabase(response.getPosts());
                        if (responseCallback != null) {
                            responseCallback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(BaseRes.Error error) {
                        tailLoading = false;
                        if (responseCallback != null) {
                            responseCallback.onError(error);
                        }
                    }
                });
            }
        }
        return list;

    }


    public List<Posts> getPosts() {
        return posts;
    }

    /**
     * Copies the given posts into the existing list, so lists earlier obtained from getPosts see
     * the new contents.
     */
    public void setPosts(List<Posts> posts) {
        this.posts.clear();
        this.posts.addAll(posts);
    }

    /**
     * Matches codes ignoring case and removes only the first match. The break is needed because
     * continuing the for-each after a remove would throw ConcurrentModificationException. The tail
     * cache is cleared of the code even when the in-memory list has no match; the front cache is
     * not touched.
     */
    public void removePost(Posts removedPost) {
        for (Posts post : this.posts) {
            if (post.getCode().equalsIgnoreCase(removedPost.getCode())) {
                this.posts.remove(post);
                break;
            }
        }
        tailCache.deletePost(removedPost.getCode());
    }

    /**
     * Replaces the first post whose code matches ignoring case; of the new values, only the like
     * count is written to the database.
     */
    public void updatePost(Posts updatedPost) {
        for (Posts post : this.posts) {
            if (post.getCode().equalsIgnoreCase(updatedPost.getCode())) {
                this.posts.set(this.posts.indexOf(post), updatedPost);
                postDatabase.setLikeCount(updatedPost.getCode(), updatedPost.getLikeCount());
                break;
            }
        }
    }

    /**
     * Unlike removePost and updatePost, matching here is case-sensitive, and every matching post
     * is incremented by one. Setting a field does not change the list's structure, so no break is
     * needed; the new count is written to the database.
     */
    public void updateCommentCount(String code) {
        for (Posts post : this.posts) {
            if (post.getCode().equals(code)) {
                post.setCommentCount(post.getCommentCount() + 1L);
                postDatabase.setCommentCount(code, post.getCommentCount());
            }
        }
    }

    /**
     * When no network is available it shows a toast and returns without calling responseCallback.
     */
    public void deletePost(Activity context, String postCode, final ResponseCallback responseCallback) {
        if (!AppUtils.isNetworkAvailable(context, true)) {
            AppUtils.showToast("Network not available", context);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("postCode", postCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            httpClient.requestWithEtag(Request.Method.POST, URLFactory.getURL(URLFactory.Request.DELETE_POST), jsonObject.toString(), new NetworkRequestManager.ResponseListener<String>() {
                @Override
                public void onSuccess(String response) {
                    if(responseCallback != null) {
                        responseCallback.onSuccess(response);
                    }
                }

                @Override
                public void onError(BaseRes.Error error) {
                    if(responseCallback != null) {
                        responseCallback.onError(error);
                    }
                }
            }, null);
        }
    }

    /**
     * Same flow as deletePost, but posts to the spam endpoint; when offline, responseCallback is
     * likewise never called.
     */
    public void reportPost(Activity context, String postCode, final ResponseCallback responseCallback) {
        if (!AppUtils.isNetworkAvailable(context, true)) {
            AppUtils.showToast("Network not available", context);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("postCode", postCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            httpClient.requestWithEtag(Request.Method.POST, URLFactory.getURL(URLFactory.Request.SPAM_POST), jsonObject.toString(), new NetworkRequestManager.ResponseListener<String>() {
                @Override
                public void onSuccess(String response) {
                    if(responseCallback != null) {
                        responseCallback.onSuccess(response);
                    }
                }

                @Override
                public void onError(BaseRes.Error error) {
                    if(responseCallback != null) {
                        responseCallback.onError(error);
                    }
                }
            }, null);
        }
    }

    public String getCameraPath() {
        return cameraPath;
    }

    public void setCameraPath(String cameraPath) {
        this.cameraPath = cameraPath;
    }

    public String getGalleryPath() {
        return galleryPath;
    }

    public void setGalleryPath(String galleryPath) {
        this.galleryPath = galleryPath;
    }

    /**
     * Synchronized so that reads from PostFetchTask's background thread and from the main thread
     * run one at a time.
     */
    public synchronized List<Posts> loadCachedPosts() {
        List<PostDO> postDOS = postDatabase.getAllPosts();
        List<Posts> posts = new ArrayList<>();
        for(final PostDO postDO : postDOS) {
            Posts post = new Posts();
            post.setPostedByMe(postDO.isPostedByMe());
            post.setCode(postDO.getCode());
            post.setType(postDO.getType());
            post.setProfileType(postDO.getProfileType());
            post.setProfileThumbUrl(postDO.getProfileThumbUrl());
            post.setProfileName(postDO.getProfileName());
            // Wraps the single stored URL in a one-element list, so a post saved without images
            // comes back with a list of one element holding the stored value rather than an empty
            // list.
            post.setUrls(new ArrayList<String>() {{add(postDO.getUrls());}});
            post.setText(postDO.getText());
            post.setLikeCount(postDO.getLikeCount());
            post.setCommentCount(postDO.getCommentCount());
            post.setRepostCount(postDO.getRepostCount());
            post.setQuotedBy(postDO.getQuotedBy());
            post.setLikedByMe(postDO.isLikedByMe());
            post.setReposted(postDO.isReposted());
            post.setTime(postDO.getTime());
            posts.add(post);
        }
        return posts;
    }

    /**
     * Inner class, so each task works on the enclosing repository's caches and flags.
     * doInBackground does the blocking part off the main thread, and onPostExecute hands the
     * result to the callback on the main thread.
     */
    public class PostFetchTask extends AsyncTask<Void, Void, Object> {
        private ResponseCallback callback;
        private boolean latest;
        private PostHelperType taskType;
        private boolean firstTime;

        public PostFetchTask(PostHelperType taskType, boolean latest, ResponseCallback responseCallback, boolean firstTime) {
            this.taskType = taskType;
            this.latest = latest;
            this.callback = responseCallback;
            this.firstTime = firstTime;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Stays null when the task is cancelled before it starts.
            Object results = null;
            if (!isCancelled()) {
                switch (taskType) {
                    case FETCH_POSTS:
                        // Polls every 50 ms until loadInitialPosts has finished its request chain;
                        // an interrupt is ignored and the polling continues.
                        while(initLoading) {
                            //wait, checking again every 50 ms
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (latest) {
                            // A null callback is passed, so only the synchronously returned cached
                            // list becomes the task's result; posts fetched over the network later
                            // reach only the cache and the database.
                            results = fetchTailPosts(null, null, firstTime);
                        } else {
                            results = fetchFrontPosts(null, null);
                        }

                        break;
                    case INIT_POST_CACHING:
                        // Only starts the initial load; true is returned before the network
                        // request finishes, and the no-op callback discards any outcome.
                        loadInitialPosts(new ResponseCallback<Object>() {
                            @Override
                            public void onSuccess(Object response) {
                            }

                            @Override
                            public void onError(BaseRes.Error error) {
                            }
                        });
                        results = true;
                        break;
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (!isCancelled()) {
                switch (taskType) {
                    case FETCH_POSTS:
                        // Both task types send their result, which may be a list or Boolean.TRUE,
                        // to the callback without a null check, so a callback must be supplied.
                        callback.onSuccess(o);
                        break;
                    case INIT_POST_CACHING:
                        callback.onSuccess(o);
                        break;
                }
            }

        }
    }
}
