/*
 * Shows the comments of one post and lets the user add and delete them. onCreate reads the post
 * code from the launching intent, sets up the toolbar and list, and starts fetchComments. The
 * server's JSON reply is parsed into commentRes, whose comment list setupAdapter hands to
 * CommentAdapter. The adapter reports delete requests back through a callback that calls
 * deleteComment, and the send button calls postComment, which appends a locally built comment once
 * the server confirms it. Both paths edit commentRes's list in place and then notify the adapter,
 * with a toolbar loader shown during fetch and delete and a loader on the send button while
 * posting.
 */
package com.pelririx.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.R;
import com.pelririx.app.adapter.CommentAdapter;
import com.pelririx.app.dao.UserProfileDao;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.CommentRes;
import com.pelririx.app.model.response.CreateCommentRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.profile.PostRepository;
import com.pelririx.app.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class CommentsActivity extends AppCompatActivity {



    private RecyclerView commentRecycler;
    private CommentAdapter commentAdapter;
    private PostRepository postRepository;
    /**
     * Stays null until a fetch succeeds or the first post succeeds; the adapter exists only once
     * this is set, so deletes never see it null.
     */
    private CommentRes commentRes;
    /**
     * Taken from the intent extra "postID" and sent unchanged as "postCode" in both fetch and
     * create requests; it is null if the extra is absent.
     */
    private String postCode;
    private EditText commentBox;
    private ImageButton sendButton;
    private ImageView loaderImage, backButton, pubThumb;
    private TextView loaderText, titleView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        toolbar = findViewById(R.id.toolbar_home);
        toolbar.invalidate();
        setSupportActionBar(toolbar);
        loaderImage = toolbar.findViewById(R.id.iv_cropper_loader);
        loaderText = toolbar.findViewById(R.id.tv_cropper_loader);

        backButton = toolbar.findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        titleView = toolbar.findViewById(R.id.title);
        titleView.setText("Comments");

        postRepository = PostRepository.getInstance(this);

        postCode = getIntent().getStringExtra("postID");

        commentRecycler = findViewById(R.id.comment_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Neither stacked from the end nor reversed, so index 0 is at the top and new comments
        // appended to the list appear at the bottom.
        llm.setStackFromEnd(false);
        llm.setReverseLayout(false);
        llm.setSmoothScrollbarEnabled(true);
        commentRecycler.setLayoutManager(llm);

        Answers.getInstance().logCustom(new CustomEvent("Comments_Activity"));

        fetchComments();

        pubThumb = findViewById(R.id.pub_thumb);
        Glide.with(this)
                .load(this.getResources().getDrawable(R.drawable.anonymous_img))
                .apply(RequestOptions.circleCropTransform())
                .into(pubThumb);
        commentBox = findViewById(R.id.commentBox);

        sendButton = findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimmed first, so text made only of spaces or line breaks sends nothing.
                String comment = commentBox.getText().toString().trim();

                if(!comment.isEmpty())
                    postComment(comment);
                }

        });

    }

    private void fetchComments() {
        showLoader("Fetching Comments");
        Map<String, String> req = new HashMap<>();
        req.put("postCode", postCode);

        postRepository.getComments(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // Each successful fetch replaces commentRes and builds a new adapter around its
                // list.
                commentRes = JsonUtils.fromJson(s, CommentRes.class);
                setupAdapter();
                hideLoader();
            }

            @Override
            public void onError(BaseRes.Error error) {
                // On failure commentRes keeps its old value, null on first load, so the list stays
                // without an adapter until a post succeeds.
                hideLoader();
            }
        });
    }




    /**
     * The adapter supplies the comment's code as a String under "postCode" and its row index under
     * "position"; the (int) casts unbox an Integer, so any other type there throws
     * ClassCastException.
     */
    private void deleteComment(final Map<String, Object> commentParams) {
        showLoader("Deleting Comments");
        Map<String, String> req = new HashMap<>();
        req.put("commentCode", (String) commentParams.get("postCode"));

        postRepository.deleteComment(req, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String s) {
                final BaseRes baseRes = JsonUtils.fromJson(s, BaseRes.class);
                // The local list changes only when the server reports success; otherwise the row
                // stays and just the loader is hidden.
                if (baseRes.isSuccess()) {
                    commentRes.getComments().remove(((int) commentParams.get("position")));
                    commentAdapter.notifyItemRemoved(((int) commentParams.get("position")));
                    commentAdapter.notifyItemRangeChanged(((int) commentParams.get("position")), commentParams.size());
                }
                hideLoader();

            }

            @Override
            public void onError(BaseRes.Error error) {
                hideLoader();
            }
        });
    }


    private void setupAdapter() {

        // The adapter's onSuccess is treated as a delete request for the given comment; its
        // onError is ignored.
        commentAdapter = new CommentAdapter(commentRes.getComments(), new ResponseCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> commentParams) {

                deleteComment(commentParams);

            }

            @Override
            public void onError(BaseRes.Error error) {

            }
        }, CommentsActivity.this);
        commentRecycler.setAdapter(commentAdapter);
    }

    /**
     * Builds the new comment locally with the fixed name "Anonymous", the thumbnail "N/A" and the
     * self flag; it gets its server code and a client-side timestamp only once the create call
     * succeeds.
     */
    private void postComment(String comment) {
        // Switches the send button to its loading look; both callbacks switch it back.
        setSendButtonLoading(true);
        UserProfileDao.getInstance(getApplicationContext());
        Map<String, String> req = new HashMap<>();
        req.put("postCode", postCode);
        req.put("comment", comment);
        final CommentRes.Comment commentOb = new CommentRes.Comment();
        commentOb.setBySelf(true);
        commentOb.setComment(comment);
        commentOb.setCommentedBy("Anonymous");
        commentOb.setThumbUrl("N/A");


            postRepository.createComment(req, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String s) {


                    final CreateCommentRes createCommentRes = JsonUtils.fromJson(s, CreateCommentRes.class);
                    if (createCommentRes.isSuccess()) {
                        commentOb.setCode(createCommentRes.getCommentCode());
                        commentOb.setTime(System.currentTimeMillis());
                        // Without a fetched list (failed or still on its way) the comment starts one.
                        if (commentRes == null) {
                            // setupAdapter runs here with an empty list, so the add below goes
                            // into the list that adapter was given.
                            commentRes = new CommentRes();
                            setupAdapter();
                        }
                        commentRes.getComments().add(commentOb);
                        // Cleared only on success, so text of a failed post stays in the box for
                        // another try.
                        commentBox.setText("");
                        postRepository.updateCommentCount(postCode);
                        // With three comments before the add, the list now has four and this
                        // scrolls to index 3, the new last row.
                        commentRecycler.scrollToPosition(commentRes.getComments().size() - 1);
                        commentAdapter.notifyItemInserted(commentRes.getComments().size());
                        commentAdapter.notifyItemRangeInserted(commentRes.getComments().size(), commentRes.getComments().size());
                    }
                    // Runs whether or not the server reported success, so the button never stays
                    // in its loading state after a reply.
                    setSendButtonLoading(false);
                }

                @Override
                public void onError(BaseRes.Error error) {
                    setSendButtonLoading(false);
                }
            });

    }

    /**
     * The loader container sits inside the toolbar; the GIF is loaded again on every call and the
     * label shows the given text.
     */
    private void showLoader(String loaderText) {
        toolbar.findViewById(R.id.loader_home).setVisibility(View.VISIBLE);
        Glide.with(this)
                .asGif()
                .load(R.mipmap.loader)
                .into(loaderImage);
        this.loaderText.setText(loaderText);
    }

    private void hideLoader() {
        toolbar.findViewById(R.id.loader_home).setVisibility(View.GONE);
    }

    /**
     * True shows the animated loader on a white background; false restores the send icon and the
     * circle drawable background.
     */
    private void setSendButtonLoading(boolean load) {
        if (load) {
            Glide.with(CommentsActivity.this)
                    .asGif()
                    .load(R.mipmap.loader)
                    .into(sendButton);
            sendButton.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            Glide.with(CommentsActivity.this)
                    .load(R.mipmap.input_send)
                    .into(sendButton);
            sendButton.setBackground(getResources().getDrawable(R.drawable.circle));
        }
    }


}
