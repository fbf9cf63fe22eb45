/*
 * Starts SyncActivatedUsersService whenever a content change is reported, but only while
 * SessionPrefs says the user is logged in.
 */
package com.pelririx.app.sync;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;

import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.service.SyncActivatedUsersService;

public class SyncTriggerObserver extends ContentObserver {
	private Context context;


	public SyncTriggerObserver(Context context) {

		// A null Handler makes onChange run on the thread that delivers the notification instead
		// of being posted to a handler.
		super(null);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {

		// Checked on every change, so after logout notifications no longer start the service.
		if(SessionPrefs.isLoggedIn(context.getApplicationContext())){

			Intent intent = new Intent(context, SyncActivatedUsersService.class);
			context.startService(intent);
		}
	}

	@Override
	public boolean deliverSelfNotifications() {

		// True lets changes made by this app itself also reach onChange.
		return true;
	}
}
