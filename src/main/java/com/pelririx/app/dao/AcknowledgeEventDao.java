/*
 * Stores an acknowledged flag for each message code through one lazily created shared instance.
 * Saving finds an existing record by message code and overwrites it, or creates a new one. Listing
 * returns every record, and deleting removes all records for a code.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.AcknowledgeEventDO;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AcknowledgeEventDao {
    /**
     * Declared volatile so that the double-checked lock in getInstance publishes a fully built
     * instance.
     */
    private static volatile AcknowledgeEventDao instance;
    private Context context;

    private AcknowledgeEventDao(Context context) {
        this.context = context;
    }

    /**
     * The instance keeps the context from the first call; contexts passed in later are not used.
     */
    public static AcknowledgeEventDao getInstance(Context context) {
        if (instance == null) {
            synchronized (AcknowledgeEventDao.class) {
                if (instance == null) {
                    instance = new AcknowledgeEventDao(context);
                }
            }
        }
        return instance;
    }

    public void saveAcknowledgeEvent(AcknowledgeEventDO acknowledgeEventDO_) {
        // Upsert keyed on message_code. The first match is reused, and only the acknowledged flag
        // and the message code are copied into it.
        List<AcknowledgeEventDO> acknowledgeEventDOs = findBy("message_code = ?", acknowledgeEventDO_.getMessageCode());
        AcknowledgeEventDO acknowledgeEventDO = null;
        if(acknowledgeEventDOs.size() > 0) {
            acknowledgeEventDO = acknowledgeEventDOs.get(0);
        }

        if(acknowledgeEventDO == null) acknowledgeEventDO = new AcknowledgeEventDO();
        acknowledgeEventDO.setAcknowledged(acknowledgeEventDO_.isAcknowledged());
        acknowledgeEventDO.setMessageCode(acknowledgeEventDO_.getMessageCode());
        acknowledgeEventDO.save();

        Logger.debug("acknowledgeEventDao", "Inserting acknowledge events " +
                acknowledgeEventDO_.toString(), Logger.LogType.DAO);
    }

    public List<AcknowledgeEventDO> getAllAcknowledgeEvents() {
        List<AcknowledgeEventDO> acknowledgeEventDOs = AcknowledgeEventDO.listAll(AcknowledgeEventDO.class);
        // A null result from listAll becomes an empty list, so callers never receive null.
        if(acknowledgeEventDOs == null) {
            acknowledgeEventDOs = new ArrayList<AcknowledgeEventDO>();
        }
        Logger.debug("acknowledgeEventDao", "Fetching acknowledge events " +
                acknowledgeEventDOs.toString(), Logger.LogType.DAO);
        return acknowledgeEventDOs;
    }

    public void deleteByMessageCode(String messageCode) {
        // Removes every row with this message code; with a null result nothing is deleted, but the
        // deletion is still logged.
        List<AcknowledgeEventDO> acknowledgeEventDOs = AcknowledgeEventDO.find(AcknowledgeEventDO.class, "message_code = ?", messageCode);
        if(acknowledgeEventDOs != null) {
            for(AcknowledgeEventDO acknowledgeEventDO : acknowledgeEventDOs) {
                acknowledgeEventDO.delete();
            }
        }
        Logger.debug("acknowledgeEventDao", "Deleting acknowledge events " + messageCode, Logger.LogType.DAO);
    }

    /**
     * The where clause must contain exactly one placeholder, and value is bound to it.
     */
    private List<AcknowledgeEventDO> findBy(String field, String value) {
        return AcknowledgeEventDO.find(AcknowledgeEventDO.class, field, value);
    }

}
