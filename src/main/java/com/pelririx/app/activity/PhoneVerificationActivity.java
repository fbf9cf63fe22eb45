/*
 * Collects an email and a phone number, checks both, and asks the user to confirm the number in a
 * dialog before requesting an OTP. On confirmation it sends the number as "countryCode-number"
 * and, on success, hands the same values to VerifyOTPActivity and finishes. The sending flag
 * blocks further taps from the moment the dialog opens until the user edits, cancels or the
 * request fails. When the email field gains focus it also measures the on-screen keyboard height
 * and stores it in session prefs.
 */
package com.pelririx.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.hbb20.CountryCodePicker;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.model.Activities;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.OTPRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.AppUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PhoneVerificationActivity extends BaseActivity implements View.OnClickListener {
    private Button sendOtpButton;
    private EditText emailField;
    private EditText phoneField;
    private CountryCodePicker countryPicker;
    private ServerApi serverApi;
    private Toolbar toolbar;
    private String userName;
    private String phoneNumber;
    private ImageView loaderImage;
    private TextView loaderText;
    private boolean ready;
    private Rect visibleFrame;
    private View decorView;
    /**
     * True while a confirmation dialog or OTP request is pending; it is reset only by EDIT, dialog
     * cancel or a request error.
     */
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        sending = false;
        sendOtpButton = findViewById(R.id.send_otp_btn);
        emailField = findViewById(R.id.email);
        phoneField = findViewById(R.id.phone_number_tv);
        countryPicker = findViewById(R.id.ccp);
        toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText("Verify your phone number");
        Answers.getInstance().logCustom(new CustomEvent("2_1_PHONE_VERIFICATION_ACTIVITY"));
        // Loader
        loaderImage = toolbar.findViewById(R.id.iv_cropper_loader);
        loaderText = toolbar.findViewById(R.id.tv_cropper_loader);
        ready = true;
        // Extras pre-fill the form when this screen is reopened with known values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userName = extras.getString("userName");
            phoneNumber = extras.getString("phone_number");
            // phone_number is expected in the "code-number" form this activity itself sends on,
            // e.g. "91-9876543210" gives split[1] = "9876543210" for the number field.
            String[] split = phoneNumber.split("-");
            emailField.setText(userName);
            phoneField.setText(split[1]);
        }

        sendOtpButton.setOnClickListener(this);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // A new single-thread scheduler per focus change; the 150 ms delay gives the
                // keyboard time to appear before the window is measured.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The measurement reads views, so it is posted back to the main thread
                        // from the scheduler thread.
                        Handler mainHandler = new Handler(getMainLooper());
                        Runnable storeKeyboardHeight = new Runnable() {
                            public void run() {
                                // Only gaining focus is measured; losing focus would measure with
                                // the keyboard already closing.
                                if (hasFocus) {
                                    visibleFrame = new Rect();
                                    decorView = getWindow().getDecorView();
                                    decorView.getWindowVisibleDisplayFrame(visibleFrame);
                                    // Height hidden below the visible frame, e.g. a 1920 px decor
                                    // view with the visible frame ending at 1100 px stores 820.
                                    int keyboardHeight = decorView.getHeight() - visibleFrame.bottom;
                                    SessionPrefs.setKeyboardHeight(PhoneVerificationActivity.this, keyboardHeight);
                                }
                            }
                        };
                        mainHandler.post(storeKeyboardHeight);
                    }
                }, 150L, TimeUnit.MILLISECONDS);
                // The delayed task still runs; the pool thread ends afterwards
                scheduler.shutdown();
            }
        });
        serverApi = ServerApi.getInstance(getApplicationContext());
    }

    @Override protected void onResume() {
        super.onResume();
        AppController.setCurrentActivity(Activities.PHONE_VERIFICATION);
        setInForeground(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_otp_btn:
                // Ignores taps while a previous attempt is still pending.
                if(!sending) {
                    Answers.getInstance().logCustom(new CustomEvent("2_2_SEND_CLICKED"));
                    AppUtils.hideKeyBoard(this);
                    // The phone is checked before the email, so only the first failure is
                    // reported; the keyboard is reopened so the user can correct it.
                    if (!AppUtils.isPhoneNumberValid(phoneField.getText().toString().trim())) {
                        AppUtils.showToast("Invalid mobile number!!", this);
                        AppUtils.showKeyBoard(this);
                    } else if (!AppUtils.isEmailValid(emailField.getText().toString().trim())) {
                        AppUtils.showToast("Invalid Email Id!!", this);
                        AppUtils.showKeyBoard(this);
                    } else {
                        // Set before the dialog is built, so a second tap while it shows does
                        // nothing; the half alpha marks the button as inactive.
                        sending = true;
                        sendOtpButton.setAlpha(0.5f);
                        // Shown form uses a plus and a space, e.g. "+91 9876543210", while the
                        // request uses "91-9876543210".
                        String displayNumber = countryPicker.getSelectedCountryCodeWithPlus() + " " + phoneField.getText().toString().trim();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertTheme)
                                .setMessage("We sent a 4-digit verification code to \n\n" + displayNumber + "\n\n" + "Is this OK, or would you like to edit the number?")
                                .setTitle("Verification Code")
                                .setNegativeButton("EDIT", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sending = false;
                                        sendOtpButton.setAlpha(1.0f);
                                        Answers.getInstance().logCustom(new CustomEvent("2_3_EDIT"));
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // sending stays true here; only onError below clears it,
                                        // since success leaves the screen.
                                        showLoader("Sending OTP");
                                        Answers.getInstance().logCustom(new CustomEvent("2_4_SEND"));
                                        // Values are read again from the views at this point, so
                                        // any change made before GOT IT is what gets sent.
                                        serverApi.requestOtp(countryPicker.getSelectedCountryCode() + "-" + phoneField.getText().toString().trim(), new ResponseCallback<OTPRes>() {
                                            @Override
                                            public void onSuccess(OTPRes response) {
                                                Answers.getInstance().logCustom(new CustomEvent("2_5_SEND_SUCCESS"));
                                                Intent intent = new Intent(PhoneVerificationActivity.this, VerifyOTPActivity.class);
                                                intent.putExtra("phone_number", countryPicker.getSelectedCountryCode() + "-" + phoneField.getText().toString().trim());
                                                intent.putExtra("userName", emailField.getText().toString().trim());
                                                startActivity(intent);
                                                // Finishing removes this screen, so Back from the
                                                // OTP screen does not return to it.
                                                finish();
                                            }

                                            @Override
                                            public void onError(BaseRes.Error error) {
                                                Answers.getInstance().logCustom(new CustomEvent("2_6_SEND_FAILED"));
                                                AppUtils.showToast(error.getMessage(), PhoneVerificationActivity.this);
                                                sendOtpButton.setAlpha(1.0f);
                                                hideLoader();
                                                sending = false;
                                            }
                                        });
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        // Back or an outside tap sends nothing, as EDIT does.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                sending = false;
                                sendOtpButton.setAlpha(1.0f);
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the foreground flag only if no newer activity has already marked itself current,
        // as in the home screen.
        if(AppController.getCurrentActivity().equals(Activities.PHONE_VERIFICATION))
            setInForeground(false);
    }

    /**
     * Shows the toolbar's loader area with an animated GIF and the given message; hideLoader hides
     * the area but leaves the image and text as they are.
     */
    private void showLoader(String message) {
        toolbar.findViewById(R.id.loader_center).setVisibility(View.VISIBLE);
        Glide.with(this)
                .asGif()
                .load(R.mipmap.loader)
                .into(loaderImage);
        loaderText.setText(message);
    }

    private void hideLoader() {
        toolbar.findViewById(R.id.loader_center).setVisibility(View.GONE);
    }
}
