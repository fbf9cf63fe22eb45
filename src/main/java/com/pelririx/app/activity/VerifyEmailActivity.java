/*
 * Runs the email-code step of sign-up. onCreate reads the address from the launching intent and
 * sends both buttons to onClick, which either confirms the entered code or asks for a new one
 * through ServerApi. Both requests share the busy flag and the toolbar loader. A rejected or
 * failed confirmation goes through failed(), which clears both. A successful confirmation marks
 * the profile step, opens EditProfileActivity and finishes this screen, so busy is never cleared
 * on that path.
 */
package com.pelririx.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.model.Activities;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.ConfirmOTPRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.AppUtils;

/**
 * Confirms the code sent to the email ("emailId") after the phone number is verified, and can send
 * a new code. On success it goes on to profile editing.
 */
public class VerifyEmailActivity extends BaseActivity implements View.OnClickListener {
    private EditText otpField;
    private Toolbar toolbar;
    private ImageView loaderImage;
    private TextView loaderText;
    /**
     * The address the code was sent to, read once in onCreate. It is shown in the info text and
     * the resend toast, and sent with both the confirmation and the resend.
     */
    private String emailId;
    /**
     * True while a request runs, so further taps do nothing.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        Answers.getInstance().logCustom(new CustomEvent("4_1_VERIFY_EMAIL_ACTIVITY"));
        // Must be read before the info text below, which formats this value into its string.
        emailId = getIntent().getStringExtra("emailId");

        toolbar = findViewById(R.id.toolbar);
        // The loader views are children of the toolbar, so they are looked up on the toolbar
        // rather than on the content view.
        loaderImage = toolbar.findViewById(R.id.iv_cropper_loader);
        loaderText = toolbar.findViewById(R.id.tv_cropper_loader);
        otpField = findViewById(R.id.otp);
        TextView info = findViewById(R.id.verify_info);
        info.setText(getString(R.string.verify_email_info, emailId));
        findViewById(R.id.verify_btn).setOnClickListener(this);
        findViewById(R.id.resend_code).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so onStop can tell whether another screen has taken over before it
        // clears the foreground flag.
        AppController.setCurrentActivity(Activities.VERIFY_EMAIL);
        setInForeground(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is cleared only when no other screen has called setCurrentActivity since this
        // one resumed. When the next screen's onResume runs before this onStop, the app stays
        // marked as in the foreground.
        if (AppController.getCurrentActivity().equals(Activities.VERIFY_EMAIL)) {
            setInForeground(false);
        }
    }

    @Override
    public void onClick(View v) {
        // One guard covers both buttons, so a resend cannot start while a confirmation runs, and a
        // confirmation cannot start while a resend runs.
        if (busy) {
            return;
        }
        switch (v.getId()) {
            case R.id.verify_btn:
                verify();
                break;
            case R.id.resend_code:
                resend();
                break;
        }
    }

    private void verify() {
        // Trimmed, so a code of only spaces counts as empty. In that case no request is sent and
        // busy stays false.
        String otp = otpField.getText().toString().trim();
        if (otp.isEmpty()) {
            AppUtils.showToast("Enter the verification code!!", this);
            return;
        }
        // Set before the request, so taps during the call are ignored. It is cleared only by
        // failed(), which a successful confirmation never calls.
        busy = true;
        AppUtils.hideKeyBoard(this);
        Answers.getInstance().logCustom(new CustomEvent("4_2_VERIFY_CLICKED"));
        showLoader("Verifying");
        ServerApi.getInstance(this).confirmEmail(emailId, otp, new ResponseCallback<ConfirmOTPRes>() {
            @Override
            public void onSuccess(ConfirmOTPRes response) {
                // The server can answer successfully yet report the email unverified. That case
                // gets the same toast, loader reset and busy reset as an error.
                if (!response.isEmailVerified()) {
                    failed("Invalid code");
                    return;
                }
                Answers.getInstance().logCustom(new CustomEvent("4_3_VERIFY_SUCCESS"));
                // Both steps are done, so the entry screen resumes at profile editing.
                SessionPrefs.setProfileCompleted(true, getApplicationContext());
                Intent intent = new Intent(VerifyEmailActivity.this, EditProfileActivity.class);
                intent.putExtra("from_login", true);
                startActivity(intent);
                // Finishing removes this screen, so Back from profile editing does not return to
                // code entry.
                finish();
            }

            @Override
            public void onError(BaseRes.Error error) {
                // Server and network errors arrive here, and their message is shown as it comes.
                failed(error.getMessage());
            }
        });
    }

    private void resend() {
        // Resend has no input check and sends for the stored address at once. Any code already
        // typed stays in the field.
        busy = true;
        Answers.getInstance().logCustom(new CustomEvent("4_5_RESEND_CODE"));
        showLoader("Sending code");
        ServerApi.getInstance(this).resendEmailOtp(emailId, new ResponseCallback<BaseRes>() {
            @Override
            public void onSuccess(BaseRes response) {
                AppUtils.showToast("A new code was sent to " + emailId, VerifyEmailActivity.this);
                hideLoader();
                // Both resend outcomes clear busy and hide the loader, so the user can go on to
                // enter the new code.
                busy = false;
            }

            @Override
            public void onError(BaseRes.Error error) {
                AppUtils.showToast(error.getMessage(), VerifyEmailActivity.this);
                hideLoader();
                busy = false;
            }
        });
    }

    /**
     * Shared end of every failed confirmation: it logs the failure event, shows the message, hides
     * the loader and accepts taps again.
     */
    private void failed(String message) {
        Answers.getInstance().logCustom(new CustomEvent("4_4_VERIFY_FAILED"));
        AppUtils.showToast(message, this);
        hideLoader();
        busy = false;
    }

    private void showLoader(String message) {
        toolbar.findViewById(R.id.loader_center).setVisibility(View.VISIBLE);
        // Glide loads the animated loader again on each show. hideLoader only hides the container
        // and leaves the image in place.
        Glide.with(this).asGif().load(R.mipmap.loader).into(loaderImage);
        loaderText.setText(message);
    }

    private void hideLoader() {
        toolbar.findViewById(R.id.loader_center).setVisibility(View.GONE);
    }
}
