/*
 * Tracks, per chat id, the last profile update time reported for a user and whether that time
 * changed since the previous report. saveSyncUpdate compares the incoming time with the stored one
 * and sets the profileUpdated flag. getUpdatedUserProfiles returns only the rows whose flag is
 * set. A row's flag stays set until the same time is saved again for that chat id.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.SyncUpdatedUserProfileDO;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SyncUpdatedUserProfileDao {

    private static SyncUpdatedUserProfileDao instance;
    private Context context;

    private SyncUpdatedUserProfileDao(Context context) {
        this.context = context;
    }

    public static SyncUpdatedUserProfileDao getInstance(Context context) {
        if (instance == null) {
            synchronized (SyncUpdatedUserProfileDao.class) {
                instance = new SyncUpdatedUserProfileDao(context);
            }
        }
        return instance;
    }

    /**
     * Upsert keyed on chat id; only the chat id, the flag and the time are written.
     */
    public void saveSyncUpdate(SyncUpdatedUserProfileDO syncUpdatedUserProfileDO) {
        List<SyncUpdatedUserProfileDO> syncUpdatedUserProfileDOS = findSyncUpdates("chat_id = ?", syncUpdatedUserProfileDO.getChatId());

        SyncUpdatedUserProfileDO _syncUpdatedUserProfileDO = null;

        if (syncUpdatedUserProfileDOS.size() > 0) {
            _syncUpdatedUserProfileDO = syncUpdatedUserProfileDOS.get(0);
        }

        if (_syncUpdatedUserProfileDO == null) {
            _syncUpdatedUserProfileDO = new SyncUpdatedUserProfileDO();
        }

        _syncUpdatedUserProfileDO.setChatId(syncUpdatedUserProfileDO.getChatId());

        // A new row or a stored time of 0 counts as updated, and so does any different time.
        // Example: stored 100 with incoming 100 gives false, incoming 120 gives true, and stored 0
        // with incoming 0 gives true.
        if (_syncUpdatedUserProfileDO.getLastProfileUpdatedTime() == 0 || _syncUpdatedUserProfileDO.getLastProfileUpdatedTime() != syncUpdatedUserProfileDO.getLastProfileUpdatedTime()) {
            _syncUpdatedUserProfileDO.setProfileUpdated(true);
        } else {
            _syncUpdatedUserProfileDO.setProfileUpdated(false);
        }
        // The new time is written after the comparison, so the next call compares against it.
        _syncUpdatedUserProfileDO.setLastProfileUpdatedTime(syncUpdatedUserProfileDO.getLastProfileUpdatedTime());

        _syncUpdatedUserProfileDO.save();
        Logger.debug("syncUpdatedUserProfileDao", "Inserting/Updating sync updated user profiles " + _syncUpdatedUserProfileDO.toString(), Logger.LogType.DAO);
    }

    private List<SyncUpdatedUserProfileDO> findSyncUpdates(String key, String value) {
        return SyncUpdatedUserProfileDO.find(SyncUpdatedUserProfileDO.class, key, value);
    }

    /**
     * Loads every row and filters in memory; returns an empty list when no row is flagged.
     */
    public List<SyncUpdatedUserProfileDO> getUpdatedUserProfiles() {
        List<SyncUpdatedUserProfileDO> syncUpdatedUserProfileDOS = SyncUpdatedUserProfileDO.listAll(SyncUpdatedUserProfileDO.class);

        List<SyncUpdatedUserProfileDO> updatedUserProfiles = new ArrayList<>();
        for (SyncUpdatedUserProfileDO syncUpdatedUserProfileDO : syncUpdatedUserProfileDOS) {
            if (syncUpdatedUserProfileDO.isProfileUpdated()) {
                updatedUserProfiles.add(syncUpdatedUserProfileDO);
            }
        }

        return updatedUserProfiles;
    }
}
