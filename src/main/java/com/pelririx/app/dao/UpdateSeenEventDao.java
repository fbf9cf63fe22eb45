/*
 * Keeps a table of seen-state entries keyed by message code, each with a seenUpdated flag.
 * saveSeenEvent upserts by message code, getAllSeenEvents returns every entry, and deleteSeenEvent
 * removes the entry for a code. All code lookups go through findSeenEvents.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.UpdateSeenEventDO;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class UpdateSeenEventDao {
    private static UpdateSeenEventDao instance;
    private Context context;

    private UpdateSeenEventDao(Context context) {
        this.context = context;
    }

    public static UpdateSeenEventDao getInstance(Context context) {
        if (instance == null) {
            synchronized (UpdateSeenEventDao.class) {
                instance = new UpdateSeenEventDao(context);
            }
        }
        return instance;
    }

    /**
     * Upsert: an existing row with the same message code has its flag overwritten, so repeated
     * saves for one code update that row instead of adding more.
     */
    public void saveSeenEvent(UpdateSeenEventDO updateSeenEventDO) {

        List<UpdateSeenEventDO> updateSeenEventDOS = findSeenEvents("message_code = ?", updateSeenEventDO.getMessageCode());
        UpdateSeenEventDO _updateSeenEventDO = null;

        if (updateSeenEventDOS.size() > 0) {
            _updateSeenEventDO = updateSeenEventDOS.get(0);
        }

        if (_updateSeenEventDO == null) {
            _updateSeenEventDO = new UpdateSeenEventDO();
        }

        _updateSeenEventDO.setMessageCode(updateSeenEventDO.getMessageCode());
        _updateSeenEventDO.setSeenUpdated(updateSeenEventDO.isSeenUpdated());

        _updateSeenEventDO.save();

        Logger.debug("updateSeenEventDao", "Inserting update seen events " + updateSeenEventDO.toString(), Logger.LogType.DAO);
    }

    /**
     * Returns an empty list in place of null; the whole list is written to the debug log.
     */
    public List<UpdateSeenEventDO> getAllSeenEvents() {
        List<UpdateSeenEventDO> updateSeenEventDOS = UpdateSeenEventDO.listAll(UpdateSeenEventDO.class);
        if (updateSeenEventDOS == null) {
            updateSeenEventDOS = new ArrayList<>();
        }
        Logger.debug("updateSeenEventDao", "Fetching update seen events " + updateSeenEventDOS.toString(), Logger.LogType.DAO);
        return updateSeenEventDOS;
    }

    /**
     * Deletes only the first row found for the code and does nothing when none exists. The log
     * line is written either way.
     */
    public void deleteSeenEvent(String messageCode) {

        List<UpdateSeenEventDO> updateSeenEventDOS = findSeenEvents("message_code = ?", messageCode);

        if (updateSeenEventDOS.size() > 0) {
            UpdateSeenEventDO updateSeenEventDO = updateSeenEventDOS.get(0);
            updateSeenEventDO.delete();
        }

        Logger.debug("updateSeenEventDao", "Deleting update seen events " + messageCode, Logger.LogType.DAO);
    }

    private List<UpdateSeenEventDO> findSeenEvents(String key, String value) {
        return UpdateSeenEventDO.find(UpdateSeenEventDO.class, key, value);
    }
}
