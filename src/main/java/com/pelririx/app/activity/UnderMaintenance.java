package com.pelririx.app.activity;

import android.os.Bundle;
import android.support.v7.app.d;

import com.crashlytics.android.a.b;
import com.crashlytics.android.a.m;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.model.Activities;

/**
 * The current activity is set to UM only on create. With no onResume override, coming back here
 * does not set it again.
 */
public class UnderMaintenance extends d {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_maintenance);
        b.c().a(new m("Under_Maintenance"));
        AppController.setCurrentActivity(Activities.UM);

    }
}
