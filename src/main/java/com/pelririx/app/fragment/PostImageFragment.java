/*
 * Final post screen inside CreatePostActivity. It shows the image chosen earlier, takes the user's
 * text, and on send returns a CreatePostReq to the activity's caller and finishes. The image and
 * its type come from the activity's source and path values, which GalleryFragment's CroppingTask
 * sets before showing this fragment. The result intent carries only the request and the post type.
 */
package com.pelririx.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.R;
import com.pelririx.app.activity.CreatePostActivity;
import com.pelririx.app.model.request.CreatePostReq;
import com.pelririx.app.profile.PostRepository;

public class PostImageFragment extends Fragment {

	private CreatePostActivity activity;
	private Toolbar   toolbar;
	private TextView  titleView;
	private ImageView thumbView;
	private ImageView postImageView;
	private EditText  textInput;
	private ImageButton sendButton;

	private PostRepository   postRepository;
	private CreatePostReq    request;
	private CreatePostReq.Post post;

	/**
	 * Starts as "GALLERY"; only a "CAMERA" source changes it.
	 */
	private String postType = "GALLERY";

	public static PostImageFragment newInstance(){

		PostImageFragment postImageFragment = new PostImageFragment();
		return postImageFragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			this.activity = (CreatePostActivity) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the activity captured in onAttach, which runs before onCreate.
		postRepository = PostRepository.getInstance(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_post_image, container, false);
		toolbar = view.findViewById(R.id.toolbar_home);
		toolbar.invalidate();
		activity.setSupportActionBar(toolbar);
		titleView = toolbar.findViewById(R.id.title);
		titleView.setText("Post Image");
		sendButton = view.findViewById(R.id.sendButton);
		textInput = view.findViewById(R.id.editText);
		ImageView back = toolbar.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.onBackPressed();
			}
		});
		thumbView = view.findViewById(R.id.pub_thumb);
		// Shows the fixed anonymous avatar, cropped to a circle, as the poster thumbnail.
		Glide.with(activity).load(getActivity().getResources().getDrawable(R.drawable.anonymous_img)).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(thumbView);
		postImageView = view.findViewById(R.id.post_image);
		String fragmentFrom = activity.getSourceFragment();
		// A source other than "CAMERA" or "GALLERY" leaves the image empty and postType at
		// "GALLERY".
		if(fragmentFrom.equals("CAMERA")) {
			postType = "CAMERA";
			postImageView.setImageURI(Uri.parse(activity.getImagePath()));
		}else if (fragmentFrom.equals("GALLERY")){
			postImageView.setImageURI(Uri.parse(activity.getGalleryPath()));
			postType = "GALLERY";
		}
		// Hides the bottom bar that GalleryFragment made visible.
		activity.setBottomBarVisible(false);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Builds a new request on each tap. The profile type is always "anonymous", and
				// the text is whatever the field holds, possibly empty.
				request = new CreatePostReq();
				post = new CreatePostReq.Post();
				post.setProfileType("anonymous");
				post.setText(textInput.getText().toString());
				request.setPost(post);
				Intent intent = new Intent();
				// Intent extras need CreatePostReq to be Serializable or Parcelable.
				intent.putExtra("CREATE_POST_REQ", request);
				intent.putExtra("POST_TYPE", postType);
				Answers.getInstance().logCustom(new CustomEvent("6_1_IMAGE_POSTED"));
				// The caller that started CreatePostActivity for a result reads CREATE_POST_REQ
				// and POST_TYPE from this intent after finish.
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
