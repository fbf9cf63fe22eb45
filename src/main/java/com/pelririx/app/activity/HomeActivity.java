/*
 * Builds the main tabbed screen and keeps the app's background connection work going while the
 * user is signed in. On creation it starts a profile fetch, watches the device contacts for
 * changes, and picks the first fragment: the activity stream when the intent carries
 * "selected_tab", otherwise the chat list. Each bottom-bar tab swaps its fragment in through
 * showFragment and runs a version check first. It also schedules a recurring socket job, and opens
 * the QR code screen once on first run. onResume and onStop update shared app state (current
 * activity, home-running flag, foreground flag) that other screens read.
 */
package com.pelririx.app.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.eggheadgames.siren.Siren;
import com.eggheadgames.siren.SirenVersionCheckType;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.fragment.ActivityFragment;
import com.pelririx.app.fragment.BarcodeCaptureFragment;
import com.pelririx.app.fragment.ChatListFragment;
import com.pelririx.app.fragment.ContactFragment;
import com.pelririx.app.fragment.ProfileFragment;
import com.pelririx.app.model.Activities;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.AppState;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.prefs.SharedPrefsHelper;
import com.pelririx.app.profile.ProfileManager;
import com.pelririx.app.service.SocketPersistentService;
import com.pelririx.app.service.SocketService;
import com.pelririx.app.sync.SyncTriggerObserver;
import com.pelririx.app.utils.bottombar.BottomBar;
import com.pelririx.app.utils.bottombar.OnTabSelectListener;

public class HomeActivity extends BaseActivity {


    private BottomBar bottomBar;
    /**
     * Boxed Boolean, null until onCreate sets it to false; onResume unboxes it, so that assignment
     * must stay ahead of the first resume.
     */
    private Boolean returnToChatList;
    private FirebaseJobDispatcher jobDispatcher;
    private boolean qrShown;
    private SyncTriggerObserver syncTriggerObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set; the result is not awaited here, so the fetch overlaps the
        // rest of setup.
        prefetchProfile();

        setContentView(R.layout.activity_home);
        // Descendant URIs are included, so a change to any single contact also reaches the
        // observer. It is unregistered in onDestroy.
        syncTriggerObserver = new SyncTriggerObserver(this);
        getContentResolver()
                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                        true,
                        syncTriggerObserver);

        Answers.getInstance().logCustom(new CustomEvent("HOME_ACTIVITY"));
        supportInvalidateOptionsMenu();
        bottomBar = findViewById(R.id.bottomBar);


        // With the extra, the default tab is position 0 with the activity stream; without it,
        // position 3 with the chat list.
        if(getIntent().hasExtra("selected_tab")) {
            bottomBar.setDefaultTabPosition(0);
            ActivityFragment activityFragment = ActivityFragment.newInstance();
            showFragment(activityFragment);
        }else {
            bottomBar.setDefaultTabPosition(3);
            ChatListFragment chatListFragment = ChatListFragment.newInstance();
            showFragment(chatListFragment);
        }

        // Guarantees a non-null value before onResume reads it through getReturnToChatList.
        setReturnToChatList(false);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override public void onTabSelected(int tabId) {
                // Every tab change triggers an immediate version check; the URL comes from shared
                // prefs, with a built-in default when none is stored.
                Siren siren = Siren.getInstance(HomeActivity.this);
                siren.checkVersion(HomeActivity.this, SirenVersionCheckType.IMMEDIATELY, SharedPrefsHelper.getStringWithDefault(HomeActivity.this, "forceUpdateUrl", "https://app.service.example/static/force_update.json"));
                // Picking any tab cancels a pending return to the chat list, so the next resume
                // keeps the chosen tab.
                setReturnToChatList(false);
                // Each case creates a new fragment instance, so switching back to a tab rebuilds
                // it rather than restoring the earlier one.
                switch (tabId) {
                    case R.id.tab_activityStream:
                        Answers.getInstance().logCustom(new CustomEvent("ACTYVITY_TAB"));
                        ActivityFragment activityFragment = ActivityFragment.newInstance();
                        showFragment(activityFragment);
                        break;
                    case R.id.tab_qrCode:
                        Answers.getInstance().logCustom(new CustomEvent("QR_TAB"));
                        BarcodeCaptureFragment barcodeCaptureFragment = BarcodeCaptureFragment.newInstance();
                        showFragment(barcodeCaptureFragment);
                        break;
                    case R.id.tab_contacts:
                        Answers.getInstance().logCustom(new CustomEvent("CONTACT_TAB"));
                        ContactFragment contactFragment = ContactFragment.newInstance();
                        showFragment(contactFragment);
                        break;
                    case R.id.tab_chats:
                        Answers.getInstance().logCustom(new CustomEvent("CHAT_TAB"));
                        ChatListFragment chatListFragment = ChatListFragment.newInstance();
                        showFragment(chatListFragment);
                        break;
                    case R.id.tab_settings:
                        Answers.getInstance().logCustom(new CustomEvent("PROFILE_TAB"));
                        ProfileFragment profileFragment = ProfileFragment.newInstance();
                        showFragment(profileFragment);
                        break;
                }
            }
        });

        // Runs on every creation; the job asks to replace the current one with the same tag, so
        // re-creating the activity does not stack duplicate jobs.
        scheduleSocketJob();
        // The flag is saved before the QR screen starts, so it opens only once even if this
        // activity is created again.
        qrShown = SessionPrefs.isFirstRunQrShown(this);
        if(!qrShown){

            SessionPrefs.setFirstRunQrShown(this,true);
            Intent intent = new Intent(this,GenerarteQRCodeActivity.class);
            startActivity(intent);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Right after onCreate this replaces the fragment just added. The extra is then removed,
        // so a later resume keeps the tab the user chose.
        if(getIntent().hasExtra("selected_tab")) {
            bottomBar.setDefaultTabPosition(0);
            ActivityFragment activityFragment = ActivityFragment.newInstance();
            showFragment(activityFragment);
            getIntent().removeExtra("selected_tab");
        }
        // Started on every resume, not only the first.
        Intent intent = new Intent(this,SocketService.class);
        startService(intent);
        // When some caller has set the flag to true, resuming goes back to the chat list and
        // clears the flag so it happens only once.
        if(getReturnToChatList()) {
            ChatListFragment chatListFragment = ChatListFragment.newInstance();
            showFragment(chatListFragment);
            setReturnToChatList(false);
        }
        // Records home as the current activity; onStop compares against this value.
        AppController.setCurrentActivity(Activities.HOME);
        AppState.setHomeActivityRunning(true, getApplicationContext());
        setInForeground(true);
        NotificationManager notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's posted notifications whenever home comes to the front.
        notificationManager.cancelAll();
    }


    /**
     * Replaces whatever fragment is in contentContainer, without adding to the back stack, so Back
     * leaves the activity instead of stepping through tabs; commit is applied asynchronously.
     */
    public void showFragment(Fragment fragment){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.contentContainer, fragment);
        ft.commit();
    }

    @Override protected void onStop() {
        super.onStop();
        // A newly opened activity resumes before this one stops, so if it has already set itself
        // current the foreground flag is left alone; it is only cleared when home is still the
        // current activity.
        if(AppController.getCurrentActivity().equals(Activities.HOME))
            setInForeground(false);
        AppState.setHomeActivityRunning(false, getApplicationContext());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate; without it the resolver would keep calling an
        // observer tied to a destroyed activity.
        getContentResolver().unregisterContentObserver(syncTriggerObserver);
    }

    private void prefetchProfile(){
        // The null callback means the result is not handled here.
        ProfileManager.getInstance(getApplicationContext()).fetchProfile((ResponseCallback) null);
    }

    public Boolean getReturnToChatList() {
        return returnToChatList;
    }

    public void setReturnToChatList(Boolean returnToChatList) {
        this.returnToChatList = returnToChatList;
    }

    /**
     * Builds a recurring job that runs SocketPersistentService within a 0 to 600 second window on
     * any network, retries with exponential backoff, and lasts forever, so it outlives reboots.
     * mustSchedule throws if the dispatcher rejects the job, instead of returning a failure code.
     */
    private void scheduleSocketJob(){
        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
        Bundle extras = new Bundle();
        Job job = jobDispatcher.newJobBuilder()
                .setService(SocketPersistentService.class)
                .setTag("socket-persistent-service")
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 600))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{Constraint.ON_ANY_NETWORK})
                .setExtras(extras)
                .build();

        jobDispatcher.mustSchedule(job);

    }

}
