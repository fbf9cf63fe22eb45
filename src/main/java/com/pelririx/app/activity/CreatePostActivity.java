/*
 * Hosts post creation: a bottom bar swaps gallery, camera and quote fragments in one container,
 * with the gallery fragment shown first. Fragments pass their results back through public methods:
 * saveImage writes camera bytes to a cache file and setGalleryPath records a chosen gallery item,
 * each also handing the path to the shared PostRepository, while setSourceFragment records which
 * fragment the flow came from. onResume registers this screen as current with AppController and as
 * in the foreground, and onStop clears the foreground flag only if no other screen has claimed
 * current since.
 */
package com.pelririx.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.fragment.CameraFragment;
import com.pelririx.app.fragment.GalleryFragment;
import com.pelririx.app.fragment.QuoteFragment;
import com.pelririx.app.profile.PostRepository;
import com.pelririx.app.model.Activities;
import com.pelririx.app.utils.bottombar.BottomBar;
import com.pelririx.app.utils.bottombar.OnTabSelectListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreatePostActivity extends BaseActivity {

    private BottomBar bottomBar;
    private PostRepository postRepository;
    /**
     * A Boolean object that is null until onCreate sets it to false; onResume unboxes it, so it
     * must be set before then.
     */
    private Boolean pendingRefresh;
    private String imagePath;
    private String galleryPath;
    private String sourceFragment;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        supportInvalidateOptionsMenu();

        Answers.getInstance().logCustom(new CustomEvent("Comments Activity"));



        bottomBar = findViewById(R.id.bottomBar);
        // The default tab position is set here, but the first fragment is shown directly below
        // rather than through the tab listener.
        bottomBar.setDefaultTabPosition(0);


        GalleryFragment galleryFragment = GalleryFragment.newInstance();
        showFragment(galleryFragment);
        setPendingRefresh(false);

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(final int tabId) {
                // Every tab switch clears the refresh flag and creates a fresh fragment, so a
                // fragment's state is not kept between switches.
                setPendingRefresh(false);
                switch (tabId) {
                    case R.id.tab_camera:
                        Answers.getInstance().logCustom(new CustomEvent("tab_camera"));
                        CameraFragment cameraFragment = CameraFragment.newInstance();
                        showFragment(cameraFragment);
                        break;

                    case R.id.tab_gallery:
                        Answers.getInstance().logCustom(new CustomEvent("tab_gallery"));
                        GalleryFragment galleryFragment = GalleryFragment.newInstance();
                        showFragment(galleryFragment);
                        break;

                    case R.id.tab_quote:
                        Answers.getInstance().logCustom(new CustomEvent("tab_quote"));
                        QuoteFragment quoteFragment = QuoteFragment.newInstance();
                        showFragment(quoteFragment);
                        break;
                }
            }
        });

        // Fragments call saveImage and setGalleryPath later, and both need this repository to be
        // set.
        postRepository = PostRepository.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending refresh is only cleared here; nothing else runs for it.
        if(getPendingRefresh()){

            setPendingRefresh(false);

        }
        AppController.setCurrentActivity(Activities.CREATE_POST);
        setInForeground(true);



    }

    @Override
    protected void onStop() {
        super.onStop();

        // AppController holds the current screen, which each screen sets in onResume; if another
        // one has set it by now, the foreground flag is left alone.
        if (AppController.getCurrentActivity().equals(Activities.CREATE_POST)) {
            setInForeground(false);
        }

    }

    @Override
    public void onBackPressed() {
        int count = getFragmentManager().getBackStackEntryCount();

        // With no back-stack entries the default back handling closes the activity; otherwise only
        // the top entry is popped.
        if (count == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }

    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace removes whatever fragment is in the container and the transaction is not added
        // to the back stack.
        ft.replace(R.id.contentContainer, fragment);
        ft.commit();
    }

    public Boolean getPendingRefresh() {
        return pendingRefresh;
    }

    public void setPendingRefresh(Boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;

    }

    /**
     * Lets a fragment hide the bar entirely, with GONE so it frees its space.
     */
    public void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public String getImagePath() {
        return imagePath;
    }


    public void saveImage(byte[] data) {

        // Always the same name in the cache directory, so each capture overwrites the previous
        // image.
        File imageFile = new File(getCacheDir(), "create_image");
        try {
            imageFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set and handed to the repository even if the write above failed, since the exception is
        // only printed.
        imagePath = imageFile.getAbsolutePath();
        postRepository.setCameraPath(imagePath);

    }

    public String getGalleryPath() {
        return galleryPath;
    }

    public void setGalleryPath(String uri) {
        galleryPath = uri;
        // Stored both here and in the repository so later steps can read it from either.
        postRepository.setGalleryPath(galleryPath);
    }

    public String getSourceFragment() {
        return sourceFragment;
    }

    public void setSourceFragment(String fragmentFrom) {
        sourceFragment = fragmentFrom;
    }



}
