/*
 * Shows a form for a quote and the name of who said it, and hands the result back to the hosting
 * CreatePostActivity instead of posting it from here. onAttach stores the host, onCreate uses it
 * to get the post repository, and onCreateView wires the toolbar, the avatar image and both
 * buttons. Pressing send packs the two text fields into a CreatePostReq marked with the anonymous
 * profile type. It returns that request in the activity result together with a FROM_QUOTE flag,
 * then finishes the activity, so whoever started that activity decides what happens to the
 * request.
 */
package com.pelririx.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelririx.app.R;
import com.pelririx.app.activity.CreatePostActivity;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.model.request.CreatePostReq;
import com.pelririx.app.profile.PostRepository;

public class QuoteFragment extends Fragment {
    private EditText quoteText;
    private EditText quotedByText;
    /**
     * Set in onAttach and dereferenced by every later lifecycle method and listener in this
     * fragment.
     */
    private CreatePostActivity activity;
    private TextView titleView;
    private Toolbar toolbar;
    private ImageView backButton;
    private ImageView pubThumb;
    private ServerApi serverApi;
    private ImageView sendButton;
    private PostRepository postRepository;
    private ProgressDialog progressDialog;
    private CreatePostReq createPostReq;
    private CreatePostReq.Post post;

    //New Instance
    public static QuoteFragment newInstance() {
        QuoteFragment quoteFragment = new QuoteFragment();
        return quoteFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity host is cast to CreatePostActivity, so hosting this fragment in a different
        // activity fails here with a ClassCastException.
        if (context instanceof Activity) {
            activity = (CreatePostActivity) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on onAttach having already stored the host, which the fragment lifecycle ensures
        // by calling onAttach before onCreate.
        postRepository = PostRepository.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_post_quote, container, false);
        this.toolbar = view.findViewById(R.id.toolbar_home);
        toolbar.invalidate();
        // The toolbar from this layout becomes the host's action bar each time the view is
        // created, replacing whatever bar the activity had set.
        activity.setSupportActionBar(toolbar);
        this.titleView = toolbar.findViewById(R.id.title);
        this.titleView.setText("Quote");
        this.backButton = view.findViewById(R.id.back);
        this.backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        pubThumb = view.findViewById(R.id.pub_thumb);
        // The publisher thumbnail always shows the anonymous image, cropped to a circle, matching
        // the anonymous profile type the send button sets on the post.
        Glide.with(activity).load(activity.getResources().getDrawable(R.drawable.anonymous_img)).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(pubThumb);
        this.serverApi = ServerApi.getInstance(activity.getApplicationContext());
        sendButton = view.findViewById(R.id.sendButton);
        quoteText = view.findViewById(R.id.post_quote_text);
        quotedByText = view.findViewById(R.id.post_quote_by);
        progressDialog = new ProgressDialog(activity, R.style.MyAlertTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Posting. Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh request and post are built on every tap, so no earlier values are
                // reused; empty fields are passed on as empty strings.
                createPostReq = new CreatePostReq();
                post = new CreatePostReq.Post();
                post.setProfileType("anonymous");
                post.setText(quoteText.getText().toString());
                post.setQuotedBy(quotedByText.getText().toString());
                createPostReq.setPost(post);
                Intent intent = new Intent();
                // The request travels back only inside the result intent; this fragment makes no
                // server call for it.
                intent.putExtra("CREATE_POST_REQ", createPostReq);
                intent.putExtra("FROM_QUOTE", true);
                com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("7_1_QUOTE_POSTED"));
                // RESULT_OK has to be set before finish so the result reaches the activity that
                // started CreatePostActivity.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        return view;
    }
}
