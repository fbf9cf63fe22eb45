package com.pelririx.app.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogFactory {

    /**
     * A new, not yet shown, non-cancelable "Loading...." dialog built by LoaderUtils.
     */
    public static ProgressDialog getProgressDialog(Context context) {
        return new LoaderUtils(context).getProgressDialog();
    }
}
