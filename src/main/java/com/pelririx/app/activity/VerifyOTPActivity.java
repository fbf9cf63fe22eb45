/*
 * Runs the phone-code step of sign-up. onCreate reads the number and the email from the launching
 * intent. onClick either confirms the entered code through ServerApi.confirmOtp or goes back to
 * phone entry. A confirmed code stores the tokens, barcode and identity in SessionPrefs, then the
 * response's email flag picks the next screen, and this screen finishes. The verifying flag blocks
 * a second confirmation and the edit-number path while a request runs, and failed() clears it
 * together with the loader.
 */
package com.pelririx.app.activity;

import android.content.Context;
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
 * Confirms the code sent to the phone number ("phone_number", form "code-number") together with the
 * email ("userName"). On success it stores the session and goes on to email verification, or to
 * profile editing when the email is already verified. "Edit number" returns to phone entry.
 */
public class VerifyOTPActivity extends BaseActivity implements View.OnClickListener {
    private EditText otpField;
    private Toolbar toolbar;
    private ImageView loaderImage;
    private TextView loaderText;
    /**
     * Kept in the "code-number" form it arrives in. It is sent to the server and stored unchanged;
     * only the info text reformats it.
     */
    private String mobileNumber;
    /**
     * Comes from the "userName" extra. It is used as the email in the request and stored both as
     * email and as user name.
     */
    private String emailId;
    /**
     * True while a confirmation runs, so further taps do nothing; cleared when it fails.
     */
    private boolean verifying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        Answers.getInstance().logCustom(new CustomEvent("3_1_VERIFY_OTP_ACTIVITY"));
        mobileNumber = getIntent().getStringExtra("phone_number");
        emailId = getIntent().getStringExtra("userName");

        toolbar = findViewById(R.id.toolbar);
        loaderImage = toolbar.findViewById(R.id.iv_cropper_loader);
        loaderText = toolbar.findViewById(R.id.tv_cropper_loader);
        otpField = findViewById(R.id.otp);
        // Shown as "+code number"
        TextView info = findViewById(R.id.verify_info);
        // replaceFirst changes only the first dash, so "91-9876543210" is shown as "+91
        // 9876543210".
        info.setText(getString(R.string.verify_otp_info, "+" + mobileNumber.replaceFirst("-", " ")));
        findViewById(R.id.verify_btn).setOnClickListener(this);
        findViewById(R.id.edit_number).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so onStop can tell whether a later screen has already become
        // current.
        AppController.setCurrentActivity(Activities.VERIFY_OTP);
        setInForeground(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The foreground flag is cleared only if this screen is still current. Moving to another
        // screen of the app keeps it set, because that screen's onResume has already replaced the
        // current activity.
        if (AppController.getCurrentActivity().equals(Activities.VERIFY_OTP)) {
            setInForeground(false);
        }
    }

    @Override
    public void onClick(View v) {
        // No shared guard here. verify() checks verifying itself, and the edit-number case checks
        // it inline.
        switch (v.getId()) {
            case R.id.verify_btn:
                verify();
                break;
            case R.id.edit_number:
                // Ignored while a confirmation runs, because that request's callback still starts
                // the next screen and finishes this one.
                if (!verifying) {
                    // Phone entry reads the same two extras and shows them for editing.
                    Intent intent = new Intent(this, PhoneVerificationActivity.class);
                    intent.putExtra("phone_number", mobileNumber);
                    intent.putExtra("userName", emailId);
                    startActivity(intent);
                    // Finishing keeps this screen from staying under phone entry, which starts a
                    // fresh code step when the number is sent again.
                    finish();
                }
                break;
        }
    }

    private void verify() {
        if (verifying) {
            return;
        }
        String otp = otpField.getText().toString().trim();
        // Trimmed, so an input of only spaces is rejected before any request, and verifying stays
        // false.
        if (otp.isEmpty()) {
            AppUtils.showToast("Enter the verification code!!", this);
            return;
        }
        // Set before the request, so repeated taps on verify and on edit-number do nothing until
        // failed() clears it.
        verifying = true;
        AppUtils.hideKeyBoard(this);
        Answers.getInstance().logCustom(new CustomEvent("3_2_VERIFY_CLICKED"));
        showLoader("Verifying");
        ServerApi.getInstance(this).confirmOtp(mobileNumber, otp, emailId, new ResponseCallback<ConfirmOTPRes>() {
            @Override
            public void onSuccess(ConfirmOTPRes response) {
                // A successful call that reports the OTP as not verified is handled like an error:
                // toast, loader hidden, taps accepted again.
                if (!response.isOtpVerified()) {
                    failed("Invalid OTP");
                    return;
                }
                Answers.getInstance().logCustom(new CustomEvent("3_3_VERIFY_SUCCESS"));
                Context context = getApplicationContext();
                // The tokens and barcode come from the response, while the number and email come
                // from this screen's extras. All of them are written before startActivity below.
                SessionPrefs.setAuthToken(response.getAuthToken(), context);
                SessionPrefs.setRefreshToken(response.getRefreshToken(), context);
                SessionPrefs.setBarcode(response.getBarcode(), context);
                SessionPrefs.setMobileNumber(mobileNumber, context);
                SessionPrefs.setEmailId(emailId, context);
                SessionPrefs.setUserName(emailId, context);
                // The verified flag is written on both branches, including when the email step is
                // still to come.
                SessionPrefs.setOtpVerified(true, context);

                Intent intent;
                // When the server reports the email as already verified, the email step is
                // skipped. Otherwise both extras go to VerifyEmailActivity, which reads only
                // "emailId".
                if (response.isEmailVerified()) {
                    // Both steps are done, so the entry screen resumes at profile editing.
                    SessionPrefs.setProfileCompleted(true, context);
                    intent = new Intent(VerifyOTPActivity.this, EditProfileActivity.class);
                    intent.putExtra("from_login", true);
                } else {
                    intent = new Intent(VerifyOTPActivity.this, VerifyEmailActivity.class);
                    intent.putExtra("emailId", emailId);
                    intent.putExtra("phone_number", mobileNumber);
                }
                startActivity(intent);
                // Finishing keeps Back on the next screen from returning to code entry.
                finish();
            }

            @Override
            public void onError(BaseRes.Error error) {
                failed(error.getMessage());
            }
        });
    }

    /**
     * Shared end of every failed confirmation: it logs the failure event, shows the message, hides
     * the loader and re-enables both buttons.
     */
    private void failed(String message) {
        Answers.getInstance().logCustom(new CustomEvent("3_4_VERIFY_FAILED"));
        AppUtils.showToast(message, this);
        hideLoader();
        verifying = false;
    }

    private void showLoader(String message) {
        toolbar.findViewById(R.id.loader_center).setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.mipmap.loader).into(loaderImage);
        loaderText.setText(message);
    }

    private void hideLoader() {
        toolbar.findViewById(R.id.loader_center).setVisibility(View.GONE);
    }
}
