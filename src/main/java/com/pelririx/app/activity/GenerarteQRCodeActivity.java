/*
 * Shows the user's QR code with their public name and thumbnail, and lets them reset or share it.
 * On open, the image comes from a stored bitmap or is drawn from the stored barcode string. Reset
 * asks for confirmation, requests a new barcode from the server and draws it, while
 * resetInProgress and the reset button's dimmed alpha mark the pending reset. Share draws the
 * on-screen layout into a bitmap, inserts it into the media store and sends it with a message
 * through a chooser, after a storage permission check on Marshmallow and later.
 */
package com.pelririx.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.dao.UserProfileDao;
import com.pelririx.app.model.Activities;
import com.pelririx.app.model.db.UserProfileDO;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.GenerateBarcodeRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.PermissionUtil;

public class GenerarteQRCodeActivity extends BaseActivity {

    /**
     * True from the reset tap until the dialog is cancelled or the server call ends in success or
     * error.
     */
    private boolean resetInProgress;
    private ServerApi serverApi;
    private ImageView qrCodeImage;
    private ImageView userThumb;
    private TextView userNameView;
    private Toolbar toolbar;
    private ImageView loaderImage;
    private TextView loaderText;
    private Button resetButton;
    private Button shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_qr_code);

        Answers.getInstance().logCustom(new CustomEvent("Generarte_QR_Code_Activity"));

        toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.title);
        title.setText("My QR Code");
        ImageView back = toolbar.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        resetInProgress = false;
        // The loader views sit inside the toolbar; showLoader and hideLoader toggle their
        // container.
        loaderImage = toolbar.findViewById(R.id.iv_cropper_loader);
        loaderText = toolbar.findViewById(R.id.tv_cropper_loader);

        userThumb = findViewById(R.id.user_thumb);
        userNameView = findViewById(R.id.user_name);
        qrCodeImage = findViewById(R.id.qr_code_preview);
        // No stored bitmap (sign-up stores only the barcode string), or any failure reading it,
        // falls back to regenerating the image from the stored barcode string.
        try{
            Bitmap storedBitmap = SessionPrefs.getBarcodeBitmap(getApplicationContext());
            qrCodeImage.setImageBitmap(storedBitmap != null ? storedBitmap : AppUtils.generateQRCodeBitmap(SessionPrefs.getBarcode(getApplicationContext())));
        }catch (Exception e){
            qrCodeImage.setImageBitmap(AppUtils.generateQRCodeBitmap(SessionPrefs.getBarcode(getApplicationContext())));
        }

        resetButton = findViewById(R.id.button4);

        serverApi = ServerApi.getInstance(getApplicationContext());
        UserProfileDao userProfileDao = UserProfileDao.getInstance(getApplicationContext());
        UserProfileDO userProfileDO = userProfileDao.getUserProfile();
        userNameView.setText(userProfileDO.getPublicName());
        // The thumbnail loads only for a non-empty link; otherwise the view keeps its layout
        // image.
        if (userProfileDO.getPublicImageLink() != null && !userProfileDO.getPublicImageLink().equals("")){
            // A signature built from the current time gives every load a new cache key, so Glide
            // fetches afresh instead of showing a cached copy. The image is circle-cropped, with a
            // placeholder shown while it loads.
            Glide.with(this).asBitmap()
                    .apply(RequestOptions.circleCropTransform().signature(new ObjectKey(System.currentTimeMillis()))
                            .placeholder(getResources().getDrawable(R.drawable.image))
                    ).load(AppUtils.getGlideUrl(userProfileDO.getPublicImageLink(), 100, 100, getApplicationContext())).into(userThumb);
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetInProgress = true;
                // The dimmed alpha is put back on every way out: cancel button, cancelling the
                // dialog, server success and server error.
                resetButton.setAlpha(0.5f);

                StringBuilder builder = new StringBuilder();
                builder.append("Once you reset the QR code, you will stop " +
                        "receiving messages from previous shared QR code.");
                builder.append("\n");
                builder.append("Is this OK, or would you cancel it?");
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GenerarteQRCodeActivity.this, R.style.MyAlertTheme)
                        .setMessage(builder.toString())
                        .setTitle("Reset QR Code")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetInProgress = false;
                                resetButton.setAlpha(1.0f);
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                resetInProgress = false;
                                resetButton.setAlpha(1.0f);
                            }
                        }).setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes before the loader shows, so the loader is not
                                // hidden behind it.
                                dialog.dismiss();
                                showLoader("Resetting QR Code");
                                Answers.getInstance().logCustom(new CustomEvent("Resetting_QR_Code"));
                                serverApi.generateBarcode(new ResponseCallback<GenerateBarcodeRes>() {
                                    @Override
                                    public void onSuccess(GenerateBarcodeRes response) {
                                        // The new code is drawn straight from the response's
                                        // barcode string.
                                        qrCodeImage.setImageBitmap(AppUtils.generateQRCodeBitmap(response.getBarcode()));
                                        resetInProgress = false;
                                        resetButton.setAlpha(1.0f);
                                        hideLoader();
                                    }

                                    @Override
                                    public void onError(BaseRes.Error error) {
                                        resetInProgress = false;
                                        resetButton.setAlpha(1.0f);
                                        hideLoader();
                                    }
                                }, true);
                            }
                        });

                AlertDialog dialog = alertBuilder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        shareButton = findViewById(R.id.button3);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQRCode();
            }
        });


    }
    @Override
    protected void onResume() {
        super.onResume();
        AppController.setCurrentActivity(Activities.GENERATED_QR_CODE);
        setActivityVisible(true);
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (AppController.getCurrentActivity().equals(Activities.GENERATED_QR_CODE)) {
            setActivityVisible(false);
        }
    }
    /**
     * On Marshmallow and later, without WRITE_EXTERNAL_STORAGE it only requests the permission and
     * shows a toast; the user must tap share again once it is granted. insertImage below writes to
     * the shared media store.
     */
    private void shareQRCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PermissionUtil.isVersionMarshmallowAndAbove() && this != null
                && this.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil
                    .requestWriteExternalPermission(this);
            Toast.makeText(
                    this,
                    "Required permission has not been granted to perform this action.",
                    Toast.LENGTH_SHORT).show();
        }else{
            try{
                Answers.getInstance().logCustom(new CustomEvent("Share_QR_Code"));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_SUBJECT, "Be Honest");
                String text = "Let's be honest with me. Scan this QR code to send me your honest feedback/messages. https://feedback-app.example";
                share.putExtra(Intent.EXTRA_TEXT,text);

                View view = findViewById(R.id.relativeLayout);
                // The shared image is exactly what that layout shows at the moment of the tap.
                Bitmap cacheBmp = captureView(view);

                String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(),
                        cacheBmp, "feedback-app.example", "Be Honest");
                // insertImage returns null when the insert fails; the share is then dropped
                // without a message.
                if(imageUrl == null){
                    return;
                }
                Uri bmpUri = Uri.parse(imageUrl);
                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                Intent chooserIntent = Intent.createChooser(share, "Share QR Code");
                // The toast covers the case where no activity can take the chooser.
                if (chooserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooserIntent);
                } else {
                    Toast.makeText(GenerarteQRCodeActivity.this, "No app found", Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){

            }
        }
    }
    /**
     * Sizes the bitmap to the view's current width and height. A view not yet laid out has zero
     * size, and createBitmap then throws IllegalArgumentException, which the catch in shareQRCode
     * absorbs.
     */
    private Bitmap captureView(View view) {

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }
    /**
     * Shows the toolbar loader with an animated gif and the given text; hideLoader only hides the
     * container, so the text stays set until the next call.
     */
    private void showLoader(String loadingText){
        toolbar.findViewById(R.id.loader_home).setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.mipmap.loader)
                .into(loaderImage);
        loaderText.setText(loadingText);
    }

    private void hideLoader(){
        toolbar.findViewById(R.id.loader_home).setVisibility(View.GONE);
    }

}
