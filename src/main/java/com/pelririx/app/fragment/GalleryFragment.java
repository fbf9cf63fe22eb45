/*
 * Lists the device's images in a four-column grid, shows the tapped one in a cropper, and on
 * "next" scales and recompresses the crop in the background before handing its file path to the
 * post screen. onCreateView wires the toolbar and calls loadImages, which queries the media store
 * and builds a GalleryAdapter. The adapter's callback loads a reduced bitmap into the cropper. The
 * next button runs CroppingTask, whose onPostExecute stores the path and source "GALLERY" on the
 * host CreatePostActivity and then shows PostImageFragment. The host activity is cast in onAttach
 * and used throughout, so it must be a CreatePostActivity.
 */
package com.pelririx.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelririx.app.R;
import com.pelririx.app.activity.CreatePostActivity;
import com.pelririx.app.adapter.GalleryAdapter;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.resizer.ImageResize;
import com.pelririx.app.utils.zoocrop.CropperView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryFragment extends Fragment {

	private RecyclerView recyclerView;
	private ArrayList<String>imagePaths = new ArrayList<>();
	private GalleryAdapter adapter;
	private CreatePostActivity createPostActivity;
	private Toolbar toolbar;
	private TextView titleView;
	private ServerApi serverApi;
	private GridLayoutManager layoutManager;
	private CropperView cropperView;
	private String selectedPath;
	private ImageView loaderImage;
	private TextView loaderText;

	public static GalleryFragment newInstance(){

		GalleryFragment galleryFragment = new GalleryFragment();
		return galleryFragment;
	}

	/**
	 * Runs the save-and-resize work off the main thread. The result is the absolute path of the
	 * cache file, or null if an IOException occurs. onPreExecute and onPostExecute run on the main
	 * thread and toggle the toolbar loader around the work.
	 */
	private class CroppingTask extends AsyncTask<Void, Integer, String> {

		private Bitmap bitmap;

		public CroppingTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			showLoader("Cropping");
		}

		@Override
		protected String doInBackground(Void... params) {

			// Every crop reuses this one cache file name, so each run overwrites the last. The
			// file first holds the input for ImageResize and then the final output.
			File croppedFile = new File(getActivity().getCacheDir(), "cropped_image");
			try {
				croppedFile.createNewFile();
				FileOutputStream fileOutputStream = new FileOutputStream(croppedFile);
				// The full crop is written first because ImageResize.resize reads its source from
				// a file, not from the bitmap.
				fileOutputStream.write(AppUtils.getBitMapBytes(bitmap, 100));
				fileOutputStream.flush();
				fileOutputStream.close();

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				Bitmap croppedBitmap;

				// Keeps the aspect ratio while fitting inside 1080 wide by 1350 high: the side
				// that is further over its bound wins. For 2160x2700, height wins: ratio 2.0 gives
				// 1080x1350. For 3000x2000, width wins: ratio about 2.78 gives 1080x720. Square
				// images take the width branch.
				if(height > (double) 1350 || width > (double) 1080) {
					if (height / (double) 1350 > width / (double) 1080) {
						double ratio = height / (double) 1350;
						double finalWidth = width / ratio;
						int compressedWidth = (int) Math.floor(finalWidth);
						croppedBitmap = ImageResize.resize(croppedFile, compressedWidth, 1350, null);
					} else {
						double ratio = width / (double) 1080;
						double finalheight = height / ratio;
						int compressedHeight = (int) Math.floor(finalheight);
						croppedBitmap = ImageResize.resize(croppedFile, 1080, compressedHeight, null);
					}
				}else {
					// Within both bounds, the resize is called with the crop's own width and
					// height.
					croppedBitmap = ImageResize.resize(croppedFile, width, height, null);
				}

				// The file already exists, so createNewFile returns false here. The new
				// FileOutputStream truncates it, and the resized bitmap replaces the first write
				// at quality 60.
				croppedFile.createNewFile();
				fileOutputStream = new FileOutputStream(croppedFile);
				fileOutputStream.write(AppUtils.getBitMapBytes(croppedBitmap, 60));
				fileOutputStream.flush();
				fileOutputStream.close();

				return croppedFile.getAbsolutePath();

			} catch (IOException e) {
				e.printStackTrace();
				// A null path reaches onPostExecute and is passed unchanged to setGalleryPath.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String imagePath){
			super.onPostExecute(imagePath);
			hideLoader();
			// The path and the source must be set before PostImageFragment is shown, because its
			// onCreateView reads getSourceFragment and getGalleryPath from the activity.
			createPostActivity.setGalleryPath(imagePath);
			createPostActivity.setSourceFragment("GALLERY");
			PostImageFragment postImageFragment = PostImageFragment.newInstance();
			createPostActivity.showFragment(postImageFragment);
		}
	}

	/**
	 * A host activity of any other class throws ClassCastException here. A context that is not an
	 * Activity leaves createPostActivity null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			this.createPostActivity = (CreatePostActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gallery, container, false);
		toolbar = view.findViewById(R.id.toolbar_home);
		toolbar.invalidate();
		// The toolbar comes from this fragment's own layout and becomes the activity's action bar
		// each time the view is created.
		createPostActivity.setSupportActionBar(toolbar);
		titleView = toolbar.findViewById(R.id.title);
		// The loader views live inside the toolbar. showLoader and hideLoader toggle their
		// loader_home container.
		loaderImage = toolbar.findViewById(R.id.iv_cropper_loader);
		loaderText = toolbar.findViewById(R.id.tv_cropper_loader);
		cropperView = view.findViewById(R.id.imageView);
		titleView.setText("Gallery");
		createPostActivity.setBottomBarVisible(true);
		ImageView back = toolbar.findViewById(R.id.back);
		TextView next = toolbar.findViewById(R.id.next);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createPostActivity.onBackPressed();
			}
		});
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the cropper's crop at the moment of the click; selectedPath plays no part
				// in it.
				CroppingTask croppingTask = new CroppingTask(cropperView.getCroppedBitmap().getBitmap());
				// From API 11 on, the task runs on the thread pool executor rather than queuing on
				// the default serial one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					croppingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					croppingTask.execute();
				}
			}
		});
		serverApi = ServerApi.getInstance(createPostActivity.getApplicationContext());
		recyclerView = view.findViewById(R.id.self_post);
		recyclerView.setHasFixedSize(true);
		layoutManager = new GridLayoutManager(createPostActivity, 4 ,GridLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// Called on every view creation, so the list is queried again whenever the view is
		// rebuilt.
		loadImages();
		return view;
	}



	/**
	 * Requests storage permission and loads all images from the media store
	 */
	private void loadImages() {

		// Asks for WRITE_EXTERNAL_STORAGE under request code 1. On grant, the callback queries
		// again and replaces the adapter.
		com.kishan.askpermission.AskPermission.Builder askPermission = new com.kishan.askpermission.AskPermission.Builder(getActivity());
		askPermission.setPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}).setCallback(new com.kishan.askpermission.PermissionCallback() {
					@Override
					public void onPermissionsGranted(int requestCode) {
						imagePaths = queryImages(createPostActivity);
						if (imagePaths.size() != 0) {
							adapter = new GalleryAdapter(imagePaths, new ResponseCallback<String>() {
								@Override
								public void onSuccess(String result) {
									selectedPath = result;
									// Decodes the file, reduced to the size posts are sent at, to
									// show it in the cropper. selectedPath is kept, but the crop
									// uses the cropper's bitmap.
									cropperView.setImageBitmap(decodeForCropper(result));
								}

								@Override
								public void onError(BaseRes.Error error) {

								}
							}, createPostActivity);
							recyclerView.setAdapter(adapter);
						}
					}

					@Override
					public void onPermissionsDenied(int requestCode) {

					}
				}
		).setErrorCallback(new com.kishan.askpermission.ErrorCallback() {
					@Override
					public void onShowRationalDialog(com.kishan.askpermission.PermissionInterface permissionAccess, int requestCode) {
						permissionAccess.onDialogShown();
					}

					@Override
					public void onShowSettings(com.kishan.askpermission.PermissionInterface permissionAccess, int requestCode) {
						permissionAccess.onSettingsShown();
					}
				})
				.request(1);


		// This query runs at once, without waiting for the permission result. Any exception is
		// swallowed, and imagePaths keeps its earlier list, which starts empty.
		try {
			imagePaths = queryImages(createPostActivity);
		}catch (Exception e){}
		// An empty list leaves the RecyclerView with no adapter.
		if(imagePaths.size() != 0) {
			adapter = new GalleryAdapter(imagePaths, new ResponseCallback<String>() {
				@Override
				public void onSuccess(String result) {
					selectedPath = result;
					cropperView.setImageBitmap(decodeForCropper(result));
				}

				@Override
				public void onError(BaseRes.Error error) {

				}
			}, createPostActivity);
			recyclerView.setAdapter(adapter);
		}
	}
	/**
	 * Decodes the image at the largest power-of-two reduction that still covers the 1080x1350
	 * bounds the crop is scaled to, so a camera photo is not decoded at full size.
	 */
	private Bitmap decodeForCropper(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight; no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the sample size while halving again would still meet both bounds. For 4000x3000:
		// at 1, halving gives 2000x1500, which meets both, so the size becomes 2. At 2, 4000/4 is
		// 1000, below 1080, so it stops and the image decodes at 2000x1500. Images already under
		// the bounds stay at 1.
		while (options.outWidth / (options.inSampleSize * 2) >= 1080
				&& options.outHeight / (options.inSampleSize * 2) >= 1350) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Returns the DATA column, a file path, for every row of the external images table. The query
	 * passes no selection and no sort order.
	 */
	private ArrayList<String> queryImages(Activity activity) {

		  ArrayList<String> listOfAllImages = new ArrayList<String>();
		  Uri uri;
		  Cursor cursor;
		  int column_index_data, column_index_folder_name;
		  String absolutePathOfImage = null;
		  uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		  String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

		  cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		  column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		  column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		  while (cursor.moveToNext()) {
			  absolutePathOfImage = cursor.getString(column_index_data);

			  listOfAllImages.add(absolutePathOfImage);
		  }
		  cursor.close();
		  // Reverses the provider's default row order before the list is handed to the adapter.
		  Collections.reverse(listOfAllImages);
		  return listOfAllImages;
	}

	/**
	 * Shows the toolbar loader, animates the loader GIF with Glide, and labels it with the given
	 * step text.
	 */
	private void showLoader(String loader) {
		toolbar.findViewById(R.id.loader_home).setVisibility(View.VISIBLE);
		Glide.with(getActivity()).asGif().load(R.mipmap.loader).into(loaderImage);
		loaderText.setText(loader);
	}

	private void hideLoader(){
		toolbar.findViewById(R.id.loader_home).setVisibility(View.GONE);
	}

}
