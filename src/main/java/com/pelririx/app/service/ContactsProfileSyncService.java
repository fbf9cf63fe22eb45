/*
 * Background job that reads the locally queued updated-profile rows and asks the server for a
 * fresh profile for each row's chat id. IntentService runs onHandleIntent on its worker thread,
 * one intent at a time, so both fields are assigned again on every run before they are used. When
 * the DAO returns an empty list, no request is sent.
 */
package com.pelririx.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.pelririx.app.api.ServerApi;
import com.pelririx.app.dao.SyncUpdatedUserProfileDao;
import com.pelririx.app.model.db.SyncUpdatedUserProfileDO;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.ProfileByChatIdRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.utils.Logger;

import java.util.List;

public class ContactsProfileSyncService extends IntentService {


    private SyncUpdatedUserProfileDao syncUpdatedProfileDao;
    private ServerApi apiManager;

    public ContactsProfileSyncService() {
        super("ContactsProfileSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("ContactsProfileSyncService", "ContactsProfileSyncService started", Logger.LogType.NORMAL);
        syncUpdatedProfileDao = SyncUpdatedUserProfileDao.getInstance(getApplicationContext());
        apiManager = ServerApi.getInstance(getApplicationContext());
        List<SyncUpdatedUserProfileDO> syncUpdatedUserProfileDOS = syncUpdatedProfileDao.getUpdatedUserProfiles();
        for (SyncUpdatedUserProfileDO syncUpdatedUserProfileDO : syncUpdatedUserProfileDOS) {
            // Makes one fetchProfileByChatId call per row, in list order, and passes the row's
            // chat id through as it is.
            apiManager.fetchProfileByChatId(syncUpdatedUserProfileDO.getChatId(), new ResponseCallback<ProfileByChatIdRes>() {
                @Override
                public void onSuccess(ProfileByChatIdRes response) {

                }

                @Override
                public void onError(BaseRes.Error error) {

                }
            });
        }

    }
}
