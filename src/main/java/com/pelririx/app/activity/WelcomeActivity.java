/*
 * Shows the welcome screen and, about one second after creation, routes by stored session state:
 * logged-in users go to home after a background post fetch starts, users with a completed profile
 * go to edit profile, OTP-verified users go to email verification, and anyone else sees the
 * agreement content fade in. Tapping agree opens the tutorial. A successful tutorial result
 * (request code 414) leads to a contacts and storage permission request, and phone verification
 * opens whatever the answer. onStart separately starts the sync service for logged-in users, and
 * onDestroy cancels the pending routing.
 */
package com.pelririx.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.kishan.askpermission.AskPermission;
import com.kishan.askpermission.ErrorCallback;
import com.kishan.askpermission.PermissionCallback;
import com.kishan.askpermission.PermissionInterface;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.model.Activities;
import com.pelririx.app.model.PostHelperType;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.profile.PostRepository;
import com.pelririx.app.service.SyncActivatedUsersService;
import com.pelririx.app.utils.materialhelptutorial.TutorialItem;
import com.pelririx.app.utils.materialhelptutorial.tutorial.MaterialTutorialActivity;
import com.thefinestartist.finestwebview.FinestWebView;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity {

    private RelativeLayout splashContent;
    private Button agreeButton;
    /**
     * Delay in milliseconds before routing runs. It is static, so every instance shares it.
     */
    private static int splashDelayMs = 1000;
    /**
     * Set only in the logged-in branch of the routing runnable; holds the initial post-caching
     * fetch.
     */
    private PostRepository.PostFetchTask syncTask;
    /**
     * Kept as a field so onDestroy can drop the delayed routing runnable.
     */
    private Handler handler;
    private TextView termView;
    private TextView privacyView;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens, so the sync service is
        // started again each time a logged-in user comes back here.
        if (SessionPrefs.isLoggedIn(getApplicationContext())) {
            Intent intent = new Intent(this, SyncActivatedUsersService.class);
            intent.putExtra("from_login", true);
            startService(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Answers.getInstance().logCustom(new CustomEvent("1_1_WELCOME_ACTIVITY"));
        termView = findViewById(R.id.term);
        // OR-ing the flag adds the underline while keeping the paint flags already set on the
        // view.
        termView.setPaintFlags(termView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyView = findViewById(R.id.privacy);
        privacyView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        agreeButton = findViewById(R.id.agree_cont_btn);
        splashContent = findViewById(R.id.splash_content);

        termView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FinestWebView.Builder(WelcomeActivity.this).show("https://webapp.example/term-of-use.html");
            }
        });

        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FinestWebView.Builder(WelcomeActivity.this).show("https://webapp.example/privacy-policy.html");
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // respondDone calls onSuccess synchronously, so a tap opens the tutorial at once
                // and the empty onError is not reached from there.
                respondDone(new ResponseCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        startTutorial();
                    }

                    @Override
                    public void onError(BaseRes.Error error) {

                    }
                });
            }
        });

        // Created on the main thread, so the routing runnable runs on the UI thread about
        // splashDelayMs after onCreate, unless the screen is destroyed first.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The checks are ordered: login first, then completed profile, then verified OTP.
                // A user matching several is sent to the first match only.
                if (SessionPrefs.isLoggedIn(getApplicationContext())) {
//                    Sync
                    prepareSession(WelcomeActivity.this);
                    // Starts the initial post caching. Its callbacks are empty, so this screen
                    // neither waits for nor reacts to the result before moving to home.
                    syncTask = PostRepository.getInstance(getApplicationContext()).new PostFetchTask(PostHelperType.INIT_POST_CACHING, false, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object object) {

                        }

                        @Override
                        public void onError(BaseRes.Error error) {

                        }
                    }, false);
                    // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the
                    // thread pool lets this fetch run alongside other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        syncTask.execute();
                    }
                    Answers.getInstance().logCustom(new CustomEvent("1_2_RETURN_USER"));
//                    go to home
                    Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from home does
                    // not return to the splash.
                    finish();
                } else if (SessionPrefs.isProfileCompleted(getApplicationContext())) {
                    Answers.getInstance().logCustom(new CustomEvent("1_3_EDIT_PROFILE"));
//                    go to edit profile
                    Intent intent = new Intent(WelcomeActivity.this, EditProfileActivity.class);
                    intent.putExtra("from_login", true);
                    startActivity(intent);
                    finish();
                } else if (SessionPrefs.isOtpVerified(getApplicationContext())) {
                    Answers.getInstance().logCustom(new CustomEvent("1_4_EMAIL_PENDING"));
//                    go to enter otp for email
                    Intent intent = new Intent(WelcomeActivity.this, VerifyEmailActivity.class);
                    intent.putExtra("emailId", SessionPrefs.getEmailId(getApplicationContext()));
                    intent.putExtra("phone_number", SessionPrefs.getMobileNumber(getApplicationContext()));
                    startActivity(intent);
                    finish();
                } else {
                    // Adds another 200 ms, so the agreement content appears about 1200 ms after
                    // onCreate.
                    Handler fadeInHandler = new Handler();
                    fadeInHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The animation is attached before the view becomes visible, so the
                            // slide-and-fade plays as the content appears.
                            splashContent.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_top_translate_fade_in));
                            splashContent.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        }, splashDelayMs);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks WELCOME as the current screen; onStop reads this value back.
        AppController.setCurrentActivity(Activities.WELCOME);
        setActivityVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next screen's onResume runs before this onStop. Checking the current screen avoids
        // clearing visibility that a newer screen has already claimed.
        if (AppController.getCurrentActivity().equals(Activities.WELCOME)) {
            setActivityVisible(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so the routing runnable cannot
        // open a screen after this activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void prepareSession(Context context) {
    }

    public void startTutorial() {
        Intent tutorialIntent = new Intent(this, MaterialTutorialActivity.class);
        tutorialIntent.putParcelableArrayListExtra("tutorial_items", buildTutorialItems(this));
        // Request code 414 is matched in onActivityResult to continue signup after the tutorial.
        startActivityForResult(tutorialIntent, 414);
    }

    /**
     * Builds the slides in display order. Each item takes title and subtitle strings, a background
     * color and two drawable resources.
     */
    private ArrayList<TutorialItem> buildTutorialItems(Context context) {

        TutorialItem tutorialItem1 = new TutorialItem(R.string.slide_2, R.string.slide_2_subtitle, R.color.white, R.drawable.playstore, R.drawable.playstore);
        TutorialItem tutorialItem2 = new TutorialItem(R.string.slide_3, R.string.slide_3_subtitle, R.color.white, R.drawable.playstore3, R.drawable.playstore3);
        TutorialItem tutorialItem3 = new TutorialItem(R.string.slide_4, R.string.slide_4_subtitle, R.color.white, R.drawable.playstore2, R.drawable.playstore2);
        TutorialItem tutorialItem4 = new TutorialItem(R.string.slide_5, R.string.slide_5_subtitle, R.color.white, R.drawable.playstore4, R.drawable.playstore4);
        TutorialItem tutorialItem5 = new TutorialItem(R.string.slide_5, R.string.slide_5_subtitle, R.color.white, R.drawable.playstore5, R.drawable.playstore5);

        ArrayList<TutorialItem> tutorialItems = new ArrayList<>();
        tutorialItems.add(tutorialItem1);
        tutorialItems.add(tutorialItem2);
        tutorialItems.add(tutorialItem3);
        tutorialItems.add(tutorialItem4);
        tutorialItems.add(tutorialItem5);

        return tutorialItems;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on; any other result leaves the user on this screen.
        if (resultCode == RESULT_OK) {
            // 414: tutorial finished
            if (requestCode == 414) {
                // Requests contacts and external storage. Both granted and denied open phone
                // verification and finish, so refusal does not block signup; only the logged event
                // differs.
                new AskPermission.Builder(WelcomeActivity.this).setPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setCallback(new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted(int tag) {
                                Answers.getInstance().logCustom(new CustomEvent("1_5_PERMISSION_GRANTED"));
                                Intent intent = new Intent(WelcomeActivity.this, PhoneVerificationActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onPermissionsDenied(int tag) {
                                Answers.getInstance().logCustom(new CustomEvent("1_6_PERMISSION_DENIED"));
                                Intent intent = new Intent(WelcomeActivity.this, PhoneVerificationActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setErrorCallback(new ErrorCallback() {
                            @Override
                            public void onShowRationalDialog(PermissionInterface permissionInterface, int tag) {
                                // No rationale UI of its own is shown; the callback is handed
                                // straight back to the permission library.
                                permissionInterface.onDialogShown();
                            }

                            @Override
                            public void onShowSettings(PermissionInterface permissionInterface, int tag) {
                                permissionInterface.onSettingsShown();
                            }
                        })
                        .request(1);
            }
        }
    }

    /**
     * Reports success with the string "Done" synchronously and never calls onError.
     */
    private void respondDone(ResponseCallback responseCallback) {
        responseCallback.onSuccess("Done");
    }
}
