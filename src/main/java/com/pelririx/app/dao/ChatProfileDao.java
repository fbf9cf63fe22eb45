/*
 * Stores one profile row per chat id. saveProfile looks up an existing row by the chat_id column
 * and overwrites its display name, status and image link, or builds a new row when none matches.
 * getProfileByChatId reads the first match back, or null. Both go through findProfiles, which
 * hands a where clause with a ? placeholder and its single argument to the record class's find.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.GetProfileByChatIdDO;
import com.pelririx.app.utils.Logger;

import java.util.List;

public class ChatProfileDao {
    private static ChatProfileDao instance;
    private Context context;

    private ChatProfileDao(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance. Once it exists, the context passed on later calls is ignored,
     * and the first caller's context is kept.
     */
    public static ChatProfileDao getInstance(Context context) {
        if (instance == null) {
            synchronized (ChatProfileDao.class) {
                instance = new ChatProfileDao(context);
            }
        }
        return instance;
    }

    /**
     * Upsert keyed on chat id. If several rows share the chat id, only the first one returned by
     * the query is updated.
     */
    public void saveProfile(GetProfileByChatIdDO getProfileByChatIdDO) {
        List<GetProfileByChatIdDO> getProfileByChatIdDOs = findProfiles("chat_id = ?", getProfileByChatIdDO.getChatId());

        GetProfileByChatIdDO _getProfileByChatIdDO = null;

        if (getProfileByChatIdDOs.size() > 0) {
            _getProfileByChatIdDO = getProfileByChatIdDOs.get(0);
        }

        if (_getProfileByChatIdDO == null) {
            _getProfileByChatIdDO = new GetProfileByChatIdDO();
        }

        // Chat id is copied as well, so a newly built row gets its key. For an existing row the
        // value is unchanged.
        _getProfileByChatIdDO.setChatId(getProfileByChatIdDO.getChatId());
        _getProfileByChatIdDO.setDisplayName(getProfileByChatIdDO.getDisplayName());
        _getProfileByChatIdDO.setStatus(getProfileByChatIdDO.getStatus());
        _getProfileByChatIdDO.setProfileImageLink(getProfileByChatIdDO.getProfileImageLink());

        _getProfileByChatIdDO.save();

        Logger.debug("getProfileByChatIdDao", "Inserting/Updating profile by chat id's " + getProfileByChatIdDO.toString(), Logger.LogType.DAO);
    }

    private List<GetProfileByChatIdDO> findProfiles(String key, String value) {
        return GetProfileByChatIdDO.find(GetProfileByChatIdDO.class, key, value);
    }

    public GetProfileByChatIdDO getProfileByChatId(String chatId) {
        List<GetProfileByChatIdDO> getProfileByChatIdDOS = findProfiles("chat_id = ?", chatId);

        // Returns null rather than an empty object when no row has this chat id, so callers must
        // check the result.
        return getProfileByChatIdDOS.size() > 0 ? getProfileByChatIdDOS.get(0) : null;
    }
}
