/*
 * Lists the users who liked or reposted a post; the intent's "postCode" names the post and "type"
 * picks "like" or "repost". loadUsers fetches the matching list through PostRepository as a JSON
 * string, parses it and sets a new adapter on the RecyclerView. Fetch errors are shown as a toast
 * and the list stays empty.
 */
package com.pelririx.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.R;
import com.pelririx.app.adapter.LikeAdapter;
import com.pelririx.app.adapter.RepostAdapter;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.LikesRes;
import com.pelririx.app.model.response.RepostRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.profile.PostRepository;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class UserListActivity extends BaseActivity {

    private PostRepository postRepository;
    private RecyclerView userList;
    private String postCode;
    private String type;
    private LikeAdapter likesAdapter;
    private RepostAdapter repostsAdapter;
    private LikesRes likesRes;
    private RepostRes repostRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        Toolbar toolbar = findViewById(R.id.toolbar_home);
        toolbar.invalidate();
        setSupportActionBar(toolbar);
        final TextView title = toolbar.findViewById(R.id.title);
        postRepository = PostRepository.getInstance(this);
        ImageView back = toolbar.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Answers.getInstance().logCustom(new CustomEvent("User_List_Activity"));
        postCode = getIntent().getStringExtra("postCode");
        type = getIntent().getStringExtra("type");
        // Any type other than "like" gets the repost title, but only "like" and "repost" start a
        // fetch, so other values leave an empty list.
        title.setText(type.equals("like")?"Liked By":"Reposted By");

        userList = findViewById(R.id.userList);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        userList.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        llm.setSmoothScrollbarEnabled(false);
        userList.setLayoutManager(llm);
        loadUsers();


    }

    /**
     * Both branches send a map with the single key "postCode"; at most one branch runs, because
     * type can equal only one of the two strings.
     */
    private void loadUsers(){
        Map<String, String> map = new HashMap<>();
        map.put("postCode",postCode);
        if(type.equals("like")) {
            final Activity activity = this;
            postRepository.fetchLikes(map, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // Each success parses the response and installs a fresh adapter, replacing any
                    // earlier one.
                    likesRes = JsonUtils.fromJson(s, LikesRes.class);
                    likesAdapter = new LikeAdapter(likesRes.getLikes(),activity);
                    userList.setAdapter(likesAdapter);
                }

                @Override
                public void onError(BaseRes.Error error) {
                    // The failure is only reported; there is no retry and no adapter is set.
                    AppUtils.showToast(error.getMessage(), activity);
                }

            });
        }
        if(type.equals("repost")) {
            final Activity activity = this;
            postRepository.fetchReposts(map, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // Same flow as the likes branch, but with repost models and RepostAdapter.
                    repostRes = JsonUtils.fromJson(s, RepostRes.class);
                    repostsAdapter = new RepostAdapter(repostRes.getReposts(),activity);
                    userList.setAdapter(repostsAdapter);
                }

                @Override
                public void onError(BaseRes.Error error) {
                    AppUtils.showToast(error.getMessage(), activity);
                }

            });
        }
    }
}
