/*
 * Hosts the profile-editing screens in one container, swapping a public-profile form, an
 * anonymous-profile form, a settings form and an image cropper. Started with the "from_login"
 * extra, it runs as a two-step wizard: the bottom bar is hidden, the public form shows first, and
 * the toolbar's next button saves it and moves to settings, then saves settings, marks the session
 * logged in and opens the home screen. Otherwise the bottom bar picks the form, and the done
 * button saves whichever form currentFragment names and posts a ProfileUpdatedEvent on the shared
 * bus. A picture goes through openImageSourceChooser, then onActivityResult shows the cropper, and
 * saveCropResult and showCropper bring it back to the form, with currentProfileType and captureUri
 * carrying the choice across that round trip.
 */
package com.pelririx.app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.fragment.EditProfileFragment;
import com.pelririx.app.fragment.ImageCropperFragment;
import com.pelririx.app.fragment.PublicEditProfileFragment;
import com.pelririx.app.fragment.SettingsFragment;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.profile.ProfileManager;
import com.pelririx.app.model.Activities;
import com.pelririx.app.model.CropImageVO;
import com.pelririx.app.model.EditPreferenceCurrentFragment;
import com.pelririx.app.model.ProfileType;
import com.pelririx.app.model.UserProfileVO;
import com.pelririx.app.model.event.ui.ProfileUpdatedEvent;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.bottombar.BottomBar;
import com.pelririx.app.utils.bottombar.OnTabSelectListener;
import com.pelririx.app.utils.cropper.CropImageView;
import com.squareup.otto.Bus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditProfileActivity extends BaseActivity {

    private BottomBar bottomBar;
    private PublicEditProfileFragment publicFragment;
    private SettingsFragment settingsFragment;
    private EditProfileFragment anonymousFragment;
    /**
     * Names the form that the next and done handlers act on. It starts at PUBLIC and changes only
     * through setCurrentFragment, so whatever shows a different form must keep it in step with the
     * container.
     */
    private EditPreferenceCurrentFragment currentFragment = EditPreferenceCurrentFragment.PUBLIC;
    /**
     * File uri given to camera apps as their output; onActivityResult treats a camera result as
     * the image written here.
     */
    private Uri captureUri;
    /**
     * Created on the first saveCropResult; keeps the latest crop per profile type, so a second
     * crop for the same type replaces the first.
     */
    private Map<ProfileType, CropImageVO> cropResults;
    private ProfileManager profileManager;
    private Bus eventBus;
    /**
     * Set when the chooser opens and read by saveCropResult and showCropper to route the crop to
     * the public or anonymous form; saved in onSaveInstanceState.
     */
    private ProfileType currentProfileType;

    private ImageView doneButton;
    private boolean fromLogin;

    public boolean isFromLogin() {
        return fromLogin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Read before any setup helper runs, because the bottom bar, the next button, the toolbar
        // and the slide animation in showFragment all branch on it.
        fromLogin = getIntent().getBooleanExtra("from_login", false);
        // A camera open when the process was killed still answers to the uri and type it was given.
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("captureUri");
            currentProfileType = (ProfileType) savedInstanceState.getSerializable("currentProfileType");
        }
        final Toolbar toolbar = findViewById(R.id.toolbar_home);

        TextView next = toolbar.findViewById(R.id.next);
        doneButton = toolbar.findViewById(R.id.done);


        Answers.getInstance().logCustom(new CustomEvent("5_1_EDIT_PROFILE_ACTIVITY"));

        bottomBar = findViewById(R.id.bottomBar);
        if (isFromLogin()) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }


        publicFragment = PublicEditProfileFragment.newInstance();
        // Only wizard mode shows a form here; otherwise what the container shows is left to the
        // bottom bar's tab listener.
        if (fromLogin) {
            showFragment(publicFragment, false);
        }
        profileManager = ProfileManager.getInstance(getApplicationContext());
        eventBus = AppController.bus;
        // The done button later posts ProfileUpdatedEvent on this same bus.
        eventBus.register(this);

        // The helpers run after profileManager and eventBus are assigned because their click
        // handlers use both.
        setupBottomBarListener();

        setupNextButton(next);

        setupDoneButton(doneButton);
    }

    /**
     * Each tab builds a fresh fragment instead of reusing the last one and replaces the container
     * without a back stack entry. In wizard mode no listener is set, since the bar is hidden.
     */
    private void setupBottomBarListener() {
        if (!fromLogin) {
            bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(int tabId) {
                    switch (tabId) {
                        case R.id.tab_public_profile:
                            publicFragment = PublicEditProfileFragment.newInstance();
                            showFragment(publicFragment, false);
                            break;
                        case R.id.tab_anonymous_profile:
                            anonymousFragment = EditProfileFragment.newInstance();
                            showFragment(anonymousFragment, false);
                            break;
                        case R.id.tab_profile_settings:
                            settingsFragment = SettingsFragment.newInstance();
                            showFragment(settingsFragment, false);
                            break;

                    }
                }
            });
        }
    }

    /**
     * The network check runs once, at creation. With no connection a toast shows and the next
     * button gets no listener, so its taps do nothing for the rest of this activity's life;
     * outside wizard mode it never gets one.
     */
    private void setupNextButton(TextView next) {
        if (!AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
            AppUtils.showToast("No internet connection", EditProfileActivity.this);
        } else {
            if (fromLogin) {
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // PUBLIC saves the public profile and moves to settings; SETTING saves
                        // settings and leaves for the home screen. Any other value makes the tap
                        // do nothing.
                        switch (getCurrentFragment()) {
                            case PUBLIC:
                                // Invalid input keeps the wizard on the public step.
                                if (publicFragment.validateInput()) {
                                    Map<ProfileType, UserProfileVO> profileTypeUserProfileVOMap = new HashMap<ProfileType, UserProfileVO>();

                                    profileTypeUserProfileVOMap.put(ProfileType.PUBLIC, publicFragment.collectProfile(getApplicationContext()));
                                    profileManager.updateProfile(profileTypeUserProfileVOMap, ProfileType.PUBLIC, null);

                                    settingsFragment = SettingsFragment.newInstance();
                                    Answers.getInstance().logCustom(new CustomEvent("5_2_EDIT_PROFILE_COMPLETE"));
                                    showFragment(settingsFragment, false);
                                }
                                break;
                            case SETTING:
                                profileManager.updateSettings(settingsFragment.getUserSettings(), null);
                                // The logged-in flag is set only at the end of the settings step,
                                // so leaving the wizard earlier leaves the session not logged in.
                                SessionPrefs.setLoggedIn(true, getApplicationContext());
                                Intent intent = new Intent(EditProfileActivity.this, HomeActivity.class);
                                Answers.getInstance().logCustom(new CustomEvent("5_3_SETTING_UPDATED"));
                                startActivity(intent);
                                // Finishing removes this activity, so back from HomeActivity does
                                // not return to the wizard.
                                finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike the next button, the network check runs on every tap. showCropper calls this again,
     * and each call replaces the button's previous listener.
     */
    private void setupDoneButton(ImageView done) {
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
                    AppUtils.showToast("No internet connection", EditProfileActivity.this);
                } else {
                    AppUtils.hideKeyBoard(EditProfileActivity.this);
                    // Values with no case here, such as CROPPER, make the tap do nothing in this
                    // listener.
                    switch (currentFragment) {
                        case PUBLIC:
                            if (publicFragment.validateInput()) {
                                Map<ProfileType, UserProfileVO> profileTypeUserProfileVOMap = new HashMap<ProfileType, UserProfileVO>();


                                profileTypeUserProfileVOMap.put(ProfileType.PUBLIC, publicFragment.collectProfile(getApplicationContext()));
                                profileManager.updateProfile(profileTypeUserProfileVOMap, ProfileType.PUBLIC, null);
                                AppUtils.showToast("Public profile is updated successfully", EditProfileActivity.this);

                                ProfileUpdatedEvent profileUpdatedEvent = new ProfileUpdatedEvent();
                                profileUpdatedEvent.setProfileType(ProfileType.PUBLIC);
                                // The event gets the result of a second collectProfile call rather
                                // than the value already placed in the map.
                                profileUpdatedEvent.setUserProfileVO(publicFragment.collectProfile(getApplicationContext()));
                                eventBus.post(profileUpdatedEvent);
                            }
                            break;
                        case SETTING:
                            profileManager.updateSettings(settingsFragment.getUserSettings(), null);
                            AppUtils.showToast("Settings is updated successfully", EditProfileActivity.this);
                            break;
                        case ANONYMOUS:
                            // ANONYMOUS is current only while the anonymous tab (or showCropper)
                            // shows anonymousFragment.
                            if (anonymousFragment.validateInput()) {
                                Map<ProfileType, UserProfileVO> profileTypeUserProfileVOMap = new HashMap<ProfileType, UserProfileVO>();
                                profileTypeUserProfileVOMap.put(ProfileType.ANONYMOUS, anonymousFragment.buildProfile(getApplicationContext()));
                                profileManager.updateProfile(profileTypeUserProfileVOMap, ProfileType.ANONYMOUS, null);
                                AppUtils.showToast("Anonymous profile is updated successfully", EditProfileActivity.this);

                                ProfileUpdatedEvent profileUpdatedEvent = new ProfileUpdatedEvent();
                                profileUpdatedEvent.setProfileType(ProfileType.ANONYMOUS);
                                profileUpdatedEvent.setUserProfileVO(anonymousFragment.buildProfile(getApplicationContext()));
                                eventBus.post(profileUpdatedEvent);
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * In wizard mode the slide animation applies unless the fragment's arguments hold a true
     * "from_cropper"; the cropper and forms coming back from it carry that flag, so they swap
     * without sliding. commitAllowingStateLoss does not throw when the activity state is already
     * saved, as can happen when this is reached from onActivityResult, but such a change can be
     * lost on restore.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fromLogin && (fragment.getArguments() == null || !fragment.getArguments().getBoolean("from_cropper", false))) {
            ft.setCustomAnimations(R.anim.enter_from_right_frag, R.anim.exit_to_left_frag);
        }
        ft.replace(R.id.container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds a chooser whose main entry is a gallery pick of any image type. One capture intent
     * per camera activity is added as an extra entry, and every one writes to the same captureUri.
     * The request code 1 matches the check in onActivityResult.
     */
    public void openImageSourceChooser(Context context, ProfileType profileType) {
        this.currentProfileType = profileType;
/* Create folder to save the original captured images */
        File root = new File(Environment.getExternalStorageDirectory()
                + File.separator + "FeedbackApp" + File.separator);
        root.mkdirs();
        // The name is the stored mobile number followed by the type name, for example
        // "<number>PUBLIC", so each profile type reuses one capture path.
        String fname = SessionPrefs.getMobileNumber(context) + profileType.name();
        File captureFile = new File(root, fname);

        captureUri = Uri.fromFile(captureFile);

/* Camera */
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> cameraActivities = packageManager.queryIntentActivities(
                captureIntent, 0);
        for (ResolveInfo res : cameraActivities) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Pinning each copy to one camera activity makes the chooser list every camera as its
            // own entry.
            intent.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            cameraIntents.add(intent);
        }
/* File Browsing */
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
// Chooser of image resources
        final Intent chooserIntent = Intent.createChooser(galleryIntent,
                "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Wizard mode shows next and hides done, and other modes do the reverse. CROPPER then shows
     * done even in wizard mode. Types other than the four named leave the title unchanged.
     */
    public void setupToolbar(EditPreferenceCurrentFragment fragmentType) {
        Toolbar toolbar = findViewById(R.id.toolbar_home);
        ImageView done = toolbar.findViewById(R.id.done);
        ImageView back = toolbar.findViewById(R.id.back);
        TextView title = toolbar.findViewById(R.id.title);
        TextView next = toolbar.findViewById(R.id.next);

        if (fromLogin) {
            next.setVisibility(View.VISIBLE);
            done.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
        }


        back.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (fragmentType.equals(EditPreferenceCurrentFragment.ANONYMOUS)
                || fragmentType.equals(EditPreferenceCurrentFragment.PUBLIC)
                || fragmentType.equals(EditPreferenceCurrentFragment.SETTING)) {
            title.setText(fragmentType.getToolBarTitle());
        } else if (fragmentType.equals(EditPreferenceCurrentFragment.CROPPER)) {
            next.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
            title.setText(fragmentType.getToolBarTitle());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two values are what the camera round trip needs after a process restart; onCreate
        // reads them back.
        outState.putParcelable("captureUri", captureUri);
        outState.putSerializable("currentProfileType", currentProfileType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored, so the current form stays.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Null data counts as camera, and data with no action counts as gallery. Otherwise
                // the result counts as camera only if its action is ACTION_IMAGE_CAPTURE. For
                // example, a gallery pick with a content uri and no action gives false, so its
                // getData() uri goes to the cropper.
                boolean isCamera = (data == null) ? true : (data.getAction() == null) ? false : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);

                final Uri selectedImageUri = (isCamera) ? captureUri : ((data == null) ? null : data.getData());
                ImageCropperFragment imageCropperFragment = ImageCropperFragment.newInstance(selectedImageUri);

                Bundle bundle = new Bundle();
                // Marks the cropper so showFragment skips the slide animation.
                bundle.putBoolean("from_cropper", true);
                imageCropperFragment.setArguments(bundle);
                showFragment(imageCropperFragment, false);
            }
        }
    }

    public CropImageVO getCropResult(int type) {
        // The int is mapped through ProfileType.getProfileType. The result is null before any crop
        // is saved, or when no crop exists for that type.
        return (cropResults != null) ? cropResults.get(ProfileType.getProfileType(type)) : null;
    }

    /**
     * Stores the crop under currentProfileType, then, for PUBLIC or ANONYMOUS only, records its
     * uri in SessionPrefs and writes its bitmap to a file whose path is recorded too. With a null
     * currentProfileType the HashMap takes a null key and neither branch runs.
     */
    public void saveCropResult(CropImageView.CropResult cropResult) {
        if (cropResults == null) {
            cropResults = new HashMap<ProfileType, CropImageVO>();
        }

        CropImageVO cropImageVO = new CropImageVO();
        cropImageVO.setProfileType(currentProfileType);
        cropImageVO.setCropResult(cropResult);
        cropResults.put(currentProfileType, cropImageVO);

        if (ProfileType.PUBLIC.equals(currentProfileType)) {
            if (cropImageVO.getCropResult().getUri() != null) {
                SessionPrefs.setPublicUri(cropImageVO.getCropResult().getUri(), getApplicationContext());
            }
            if (cropImageVO.getCropResult().getBitmap() != null) {
                // Named the same way as the capture file: mobile number plus type name.
                File file = AppUtils.saveBitmapToExternalStorage(cropImageVO.getCropResult().getBitmap(), SessionPrefs.getMobileNumber(getApplicationContext()) + "PUBLIC");
                SessionPrefs.setPublicProfileAbsolutePath(getApplicationContext(), file.getAbsolutePath());
            }
        }

        if (ProfileType.ANONYMOUS.equals(currentProfileType)) {
            if (cropImageVO.getCropResult().getUri() != null) {
                SessionPrefs.setAnonymousUri(cropImageVO.getCropResult().getUri(), getApplicationContext());
            }
            if (cropImageVO.getCropResult().getBitmap() != null) {
                File file = AppUtils.saveBitmapToExternalStorage(cropImageVO.getCropResult().getBitmap(), SessionPrefs.getMobileNumber(getApplicationContext()) + "ANONYMOUS");
                SessionPrefs.setAnonymousProfileAbsolutePath(getApplicationContext(), file.getAbsolutePath());
            }
        }
    }

    public EditPreferenceCurrentFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * The next and done handlers dispatch on this value, so it has to be set whenever a different
     * form is shown.
     */
    public void setCurrentFragment(EditPreferenceCurrentFragment editPreferenceCurrentFragment) {
        this.currentFragment = editPreferenceCurrentFragment;
    }

    @Override
    public void onBackPressed() {
        if (!fromLogin) {
        }
        // Every showFragment call in this class passes false for the back stack, so its own
        // transitions never raise the count and back finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }

    }

    /**
     * Returns from the cropper to the form for currentProfileType; any value other than PUBLIC,
     * null included, goes to the anonymous form. An existing form instance is reused, and its
     * arguments are replaced with this bundle.
     */
    public void showCropper() {
        // Reinstalls the done button's save listener before the form comes back.
        setupDoneButton(doneButton);
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_copper", true);
        // Read by showFragment, which skips the slide animation on the way back from the cropper.
        bundle.putBoolean("from_cropper", true);

        if (ProfileType.PUBLIC.equals(currentProfileType)) {
            if (null == publicFragment) {
                publicFragment = PublicEditProfileFragment.newInstance();
            }
            publicFragment.setArguments(bundle);
            showFragment(publicFragment, false);
        } else {
            if (null == anonymousFragment) {
                anonymousFragment = EditProfileFragment.newInstance();
            }
            anonymousFragment.setArguments(bundle);
            showFragment(anonymousFragment, false);
        }
    }
    /**
     * Marks this screen as current in AppController before marking it visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppController.setCurrentActivity(Activities.EDIT_PROFILE);
        setActivityVisible(true);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Visibility is cleared only if no other screen has claimed current since, so a newer
        // activity's onResume is not undone by this stop.
        if (AppController.getCurrentActivity().equals(Activities.EDIT_PROFILE)) {
            setActivityVisible(false);
        }
    }
}
