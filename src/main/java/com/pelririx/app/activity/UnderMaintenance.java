/*
 * Shows a static maintenance layout, logs an analytics event and records itself as the current
 * activity.
 */
package com.pelririx.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.model.Activities;

public class UnderMaintenance extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_maintenance);
        Answers.getInstance().logCustom(new CustomEvent("Under_Maintenance"));
        AppController.setCurrentActivity(Activities.UM);

    }
}
