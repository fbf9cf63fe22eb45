package com.pelririx.app.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.pelririx.app.R;

/**
 * Holds one non-cancelable, indeterminate progress dialog using MyAlertTheme; the context must be
 * able to host a dialog.
 */
public class LoaderUtils {
    private ProgressDialog progressDialog;

    public LoaderUtils(Context activity) {
        // initialize the progress dialog with the alert theme
        progressDialog =  new ProgressDialog(activity,
                R.style.MyAlertTheme);


        progressDialog.setMessage("Loading....");

        // indeterminate progress, as the duration is not known
        progressDialog.setIndeterminate(true);

        // the dialog cannot be dismissed by the user
        progressDialog.setCancelable(false);

    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void showLoader() {
    }

    public void dismissLoader() {
    }
}
