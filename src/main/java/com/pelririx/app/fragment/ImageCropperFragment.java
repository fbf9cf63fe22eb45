/*
 * Crop screen for a profile image, hosted by EditProfileActivity. It loads the given URI into a
 * CropImageView, and the activity toolbar's done button requests an asynchronous crop. A result
 * arrives either from the view's listener or as activity result 203. Both go through
 * handleCropResult, which saves the result on the activity and then calls showCropper. Listeners
 * are attached in onResume and removed in onDestroy.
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
import android.widget.ImageView;

import com.pelririx.app.R;
import com.pelririx.app.activity.EditProfileActivity;
import com.pelririx.app.model.EditPreferenceCurrentFragment;
import com.pelririx.app.utils.cropper.CropImage;
import com.pelririx.app.utils.cropper.CropImageView;

public class ImageCropperFragment extends Fragment implements CropImageView.OnCropImageCompleteListener,
		CropImageView.OnSetImageUriCompleteListener {

	private EditProfileActivity editProfileActivity;
	private CropImageView cropImageView;
	private ImageView doneButton;
	/**
	 * Saved with the fragment's state, so a fragment restored by the system still has it. The
	 * host sets arguments of its own, so it is not kept there.
	 */
	private Uri imageUri;

	public static ImageCropperFragment newInstance(Uri uri) {
		ImageCropperFragment imageCropperFragment = new ImageCropperFragment();
		imageCropperFragment.imageUri = uri;
		return imageCropperFragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			// The host is cast to EditProfileActivity; a host of any other class throws
			// ClassCastException.
			this.editProfileActivity = (EditProfileActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_cropper, container, false);
		// The done button is found in the activity's toolbar, not in this fragment's layout, so
		// the activity must have inflated toolbar_home first.
		doneButton = (ImageView) ((Toolbar) getActivity().findViewById(R.id.toolbar_home)).findViewById(R.id.done);
		cropImageView = view.findViewById(R.id.cropImageView);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requests a crop at 500 by 500. Completion is delivered to onCropImageComplete
				// through the listener set in onResume.
				cropImageView.getCroppedImageAsync(500, 500);
			}
		});
		// After the system recreates the fragment, the field is null because newInstance did not
		// run. The saved value restores it before the image is loaded.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("image_uri");
		}
		cropImageView.setImageUriAsync(imageUri);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("image_uri", imageUri);
	}

	@Override
	public void onResume() {
		super.onResume();
		cropImageView.setOnSetImageUriCompleteListener(this);
		cropImageView.setOnCropImageCompleteListener(this);
		// Each resume switches the activity toolbar to its CROPPER mode.
		editProfileActivity.setupToolbar(EditPreferenceCurrentFragment.CROPPER);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		cropImageView.setOnSetImageUriCompleteListener(null);
		cropImageView.setOnCropImageCompleteListener(null);
	}


	@Override
	public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

	}

	@Override
	public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
		handleCropResult(result);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 203 is handled. Its data is converted by CropImage.getActivityResult
		// and then treated like an in-view crop.
		if (requestCode == 203) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			handleCropResult(result);
		}
	}

	private void handleCropResult(CropImageView.CropResult result) {
		// The result is saved on the activity before showCropper is called.
		editProfileActivity.saveCropResult(result);
		editProfileActivity.showCropper();
	}
}
