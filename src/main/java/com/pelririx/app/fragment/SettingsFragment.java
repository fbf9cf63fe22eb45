/*
 * Lets the user choose who may see their last-seen time and their status, editing a local copy of
 * the cached profile settings inside EditProfileActivity. onCreateView copies the four cached
 * settings into a new UserSettings object, wires the two rows to a radio-button dialog and fills
 * the row labels from that copy. Choosing an option writes the matching visibility name into the
 * copy, closes the dialog and refreshes the labels; the copy is read back through getUserSettings,
 * and this fragment never sends it anywhere. Option strings link the parts: the labels store "3"
 * to "5" as dialog button positions, while the dialog turns a chosen button's child index "0" to
 * "2" into a visibility name.
 */
package com.pelririx.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelririx.app.R;
import com.pelririx.app.activity.EditProfileActivity;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.model.EditPreferenceCurrentFragment;
import com.pelririx.app.model.ProfileType;
import com.pelririx.app.model.response.UserProfileRes;
import com.pelririx.app.profile.ProfileManager;

public class SettingsFragment extends Fragment {

    private LinearLayout lastSeen;
    private LinearLayout status;
    private TextView lastSeenValue;
    private TextView statusValue;
    /**
     * Set in onAttach; the cast there fails for any host that is not an EditProfileActivity.
     */
    private EditProfileActivity activity;
    private Dialog optionDialog;
    private String publicPostOption;
    /**
     * Each holds, as a string from "3" to "5", the dialog position that should start checked for
     * its row; updateVisibilityViews sets them and the row click handlers pass them to
     * showOptionDialog.
     */
    private String lastSeenOption;
    private String statusOption;
    private String profileTypeOption;
    private ServerApi serverApi;
    /**
     * These labels are shown both in the rows and as radio-button text, and their order in the
     * dialog arrays decides which visibility each button stands for.
     */
    private String everyoneLabel = "Everyone";
    private String contactsLabel = "My Contact";
    private String nobodyLabel = "Nobody";
    private String publicProfileLabel = "Public Profile";
    private String anonymousProfileLabel = "Anonymous Profile";
    private String publicPostVisibilityLabel = "Public profile post visibility";
    private String lastSeenLabel = "Last seen";
    private String statusLabel = "Status";
    private String defaultPostProfileLabel = "Default post profile";
    private ProfileManager userProfileManager;
    private UserProfileRes userProfile;
    /**
     * Working copy edited by the dialog; the setters in this class act on this object, not on the
     * cached profile's settings object.
     */
    private UserProfileRes.UserSettings userSettings;

    //New Instance
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof android.app.Activity) {
            this.activity = (EditProfileActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Defaults used when there is no cached profile or settings; no dialog button sits at
        // position "0", so the dialog then opens with nothing checked.
        publicPostOption = "0";
        lastSeenOption = "0";
        statusOption = "0";
        profileTypeOption = "0";
        userSettings = new UserProfileRes.UserSettings();
        this.serverApi = ServerApi.getInstance(activity.getApplicationContext());
        userProfileManager = ProfileManager.getInstance(getActivity().getApplicationContext());
        userProfile = userProfileManager.getCachedProfiles();
        // Copies only when both the profile and its settings exist; otherwise the copy stays as
        // newly constructed.
        if (userProfile != null && userProfile.getUserSettings() != null) {
            userSettings.setPublicPostVisibility(userProfile.getUserSettings().getPublicPostVisibility());
            userSettings.setStatusVisibility(userProfile.getUserSettings().getStatusVisibility());
            userSettings.setLastSeenVisibility(userProfile.getUserSettings().getLastSeenVisibility());
            userSettings.setDefaultPostProfileType(userProfile.getUserSettings().getDefaultPostProfileType());
        }

        lastSeen = view.findViewById(R.id.last_seen);
        status = view.findViewById(R.id.status);
        lastSeen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Array layout shared with showOptionDialog: [0] is the setting key, [1] the
                // position to pre-check, [2] the dialog title, and [3] onward the option labels in
                // the order everyone, contacts, nobody.
                String value[] = {"lastSeen", lastSeenOption, lastSeenLabel, everyoneLabel, contactsLabel, nobodyLabel};
                showOptionDialog(value);
            }
        });
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value[] = {"status", statusOption, statusLabel, everyoneLabel, contactsLabel, nobodyLabel};
                showOptionDialog(value);
            }
        });

        lastSeenValue = view.findViewById(R.id.last_seen_val);
        statusValue = view.findViewById(R.id.status_val);
        // Fills the labels and the pre-check positions from the copy before the view is returned.
        updateVisibilityViews();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the host's toolbar and current-fragment marker are restored
        // whenever this screen comes back to the front.
        activity.setupToolbar(EditPreferenceCurrentFragment.SETTING);
        activity.setCurrentFragment(EditPreferenceCurrentFragment.SETTING);
    }

    private void updateVisibilityViews() {
        // Guarded on the cached profile rather than the copy, so with no cached settings the
        // labels and options are left untouched.
        if (userProfile != null && userProfile.getUserSettings() != null) {

            // Any value other than EVERYONE or WITHIN_CONTACTS, including NOBODY, shows as Nobody.
            // For example WITHIN_CONTACTS shows My Contact and sets statusOption to "4", the
            // position of that button in the dialog.
            if (userSettings.getStatusVisibility().equals(ProfileManager.ProfileVisibility.EVERYONE.name())) {
                statusValue.setText(everyoneLabel);
                statusOption = "3";
            } else if (userSettings.getStatusVisibility().equals(ProfileManager.ProfileVisibility.WITHIN_CONTACTS.name())) {
                statusValue.setText(contactsLabel);
                statusOption = "4";
            } else {
                statusValue.setText(nobodyLabel);
                statusOption = "5";
            }

            if (userSettings.getLastSeenVisibility().equals(ProfileManager.ProfileVisibility.EVERYONE.name())) {
                lastSeenValue.setText(everyoneLabel);
                lastSeenOption = "3";
            } else if (userSettings.getLastSeenVisibility().equals(ProfileManager.ProfileVisibility.WITHIN_CONTACTS.name())) {
                lastSeenValue.setText(contactsLabel);
                lastSeenOption = "4";
            } else {
                lastSeenValue.setText(nobodyLabel);
                lastSeenOption = "5";
            }

        }

    }

    /**
     * Lets the host read the edited copy.
     */
    public UserProfileRes.UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * Maps a dialog child index to a name: "0" gives EVERYONE, "1" WITHIN_CONTACTS and "2" NOBODY,
     * while "profileType0" and "profileType1" give the PUBLIC and ANONYMOUS profile types. Any
     * other key returns null.
     */
    private String visibilityNameFor(String key) {
        String visibilityName = null;
        switch (key) {
            case "0":
                visibilityName = ProfileManager.ProfileVisibility.EVERYONE.name();
                break;
            case "1":
                visibilityName = ProfileManager.ProfileVisibility.WITHIN_CONTACTS.name();
                break;
            case "2":
                visibilityName = ProfileManager.ProfileVisibility.NOBODY.name();
                break;
            case "profileType0":
                visibilityName = ProfileType.PUBLIC.name();
                break;
            case "profileType1":
                visibilityName = ProfileType.ANONYMOUS.name();
                break;
        }
        return visibilityName;
    }

    private void showOptionDialog(final String selectedOption[]) {
        String dialogTitleVal = selectedOption[2];
        // A new dialog is built on each call and kept in the field so the change listener can
        // dismiss it.
        optionDialog = new Dialog(getActivity(), R.style.MyAlertTheme);
        optionDialog.setTitle(dialogTitleVal);
        optionDialog.setContentView(R.layout.radiobutton_dialog);
        RadioGroup rg = optionDialog.findViewById(R.id.radio_group);
        TextView dialogTitle = optionDialog.findViewById(R.id.dailogTitle);
        dialogTitle.setText(dialogTitleVal);

        // Buttons start at array index 3, so the loop counter matches the position strings stored
        // in the option fields; with statusOption "4" the second button, My Contact, starts
        // checked.
        for (int i = 3; i < selectedOption.length; i++) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setText(selectedOption[i]);
            rb.setPadding(20, 20, 20, 20);
            rb.setTextColor(getResources().getColor(R.color.colorText));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            if (String.valueOf(i).equals(selectedOption[1])) {
                rb.setChecked(true);
            }
            rg.addView(rb);
        }

        optionDialog.show();

        // Attached after the pre-checked button has been set, so opening the dialog does not fire
        // it; only a user's choice does.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int childCount = group.getChildCount();
                // Finds the checked button's child index, because RadioGroup assigns the buttons'
                // ids at runtime; the index, not the label, picks the value. Tapping My Contact,
                // index 1, stores WITHIN_CONTACTS.
                for (int x = 0; x < childCount; x++) {
                    RadioButton btn = (RadioButton) group.getChildAt(x);
                    if (btn.getId() == checkedId) {
                        String val = String.valueOf(x);
                        switch (selectedOption[0]) {
                            case "publicPostVisibility":
                                userSettings.setPublicPostVisibility(visibilityNameFor(val));
                                break;
                            case "lastSeen":
                                userSettings.setLastSeenVisibility(visibilityNameFor(val));
                                break;
                            case "status":
                                userSettings.setStatusVisibility(visibilityNameFor(val));
                                break;
                            // Prefixes the index so visibilityNameFor returns a profile type
                            // instead of a visibility.
                            case "profileType":
                                String profileValStr = "profileType" + val;
                                userSettings.setDefaultPostProfileType(visibilityNameFor(profileValStr));
                                break;
                        }
                    }

                }
                // The dialog closes and the labels refresh after any check change, even when the
                // key matched no case.
                optionDialog.dismiss();
                updateVisibilityViews();
            }
        });
    }
}
