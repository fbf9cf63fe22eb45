/*
 * Holds chat messages in a table keyed by a per-message code until they are deleted, with rows
 * grouped by chat id. saveChat upserts by code, and getAllChats returns every row. deleteChatsById
 * removes every row of a chat, while deleteChat removes the rows of a chat that carry a given
 * code. Code lookups go through findChats with a where clause and one argument.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.UnAcknowledgeChatDO;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class UnAcknowledgedChatDao {
    private static UnAcknowledgedChatDao instance;
    private Context context;

    private UnAcknowledgedChatDao(Context context) {
        this.context = context;
    }

    public static UnAcknowledgedChatDao getInstance(Context context) {
        if (instance == null) {
            synchronized (UnAcknowledgedChatDao.class) {
                instance = new UnAcknowledgedChatDao(context);
            }
        }
        return instance;
    }

    /**
     * Upsert keyed on code: chat id, display name, sent flag, time and text are copied onto the
     * first row with that code, or onto a new row.
     */
    public void saveChat(UnAcknowledgeChatDO unAcknowledgeChatDO) {

        List<UnAcknowledgeChatDO> unAcknowledgeChatDOS = findChats("code = ?", unAcknowledgeChatDO.getCode());

        UnAcknowledgeChatDO _unAcknowledgeChatDO = null;

        if (unAcknowledgeChatDOS.size() > 0) {
            _unAcknowledgeChatDO = unAcknowledgeChatDOS.get(0);
        }

        if (_unAcknowledgeChatDO == null) {
            _unAcknowledgeChatDO = new UnAcknowledgeChatDO();
        }

        _unAcknowledgeChatDO.setChatId(unAcknowledgeChatDO.getChatId());
        _unAcknowledgeChatDO.setCode(unAcknowledgeChatDO.getCode());
        _unAcknowledgeChatDO.setDisplayName(unAcknowledgeChatDO.getDisplayName());
        _unAcknowledgeChatDO.setSent(unAcknowledgeChatDO.getSent());
        _unAcknowledgeChatDO.setTime(unAcknowledgeChatDO.getTime());
        _unAcknowledgeChatDO.setText(unAcknowledgeChatDO.getText());
        _unAcknowledgeChatDO.save();

        Logger.debug("UnAcknowledgedChatDao", "Updating Unacknowledge DO " + unAcknowledgeChatDO.toString(), Logger.LogType.DAO);
    }

    /**
     * Returns an empty list in place of null. The debug log prints every row, so its length grows
     * with the table.
     */
    public List<UnAcknowledgeChatDO> getAllChats() {
        List<UnAcknowledgeChatDO> chats = UnAcknowledgeChatDO.listAll(UnAcknowledgeChatDO.class);
        if (chats == null) {
            chats = new ArrayList<>();
        }

        Logger.debug("UnAcknowledgedChatDao", "Getting all unacknowledged chats " + chats.toString(), Logger.LogType.DAO);
        return chats;
    }

    /**
     * Deletes each matching row one by one. The log line is written even when no row matched.
     */
    public void deleteChatsById(String chatId) {

        List<UnAcknowledgeChatDO> unAcknowledgeChatDOS = UnAcknowledgeChatDO.find(UnAcknowledgeChatDO.class, "chat_id = ?", chatId);

        for (UnAcknowledgeChatDO unAcknowledgeChatDO : unAcknowledgeChatDOS) {
            unAcknowledgeChatDO.delete();
        }

        Logger.debug("UnAcknowledgedChatDao", "Deleting chats " + chatId, Logger.LogType.DAO);
    }

    /**
     * Finds rows by chat id and compares codes in memory, so a row with this code under a
     * different chat id stays in place.
     */
    public void deleteChat(String chatId, String chatCode) {

        List<UnAcknowledgeChatDO> unAcknowledgeChatDOS = UnAcknowledgeChatDO.find(UnAcknowledgeChatDO.class, "chat_id = ?", chatId);

        for (UnAcknowledgeChatDO unAcknowledgeChatDO : unAcknowledgeChatDOS) {
            // Every row of the chat with a matching code is deleted, not only the first.
            if (unAcknowledgeChatDO.getCode().equals(chatCode)) {
                unAcknowledgeChatDO.delete();
            }
        }

        Logger.debug("UnAcknowledgedChatDao", "Deleting chat " + chatId + " chat code " + chatCode, Logger.LogType.DAO);
    }

    private List<UnAcknowledgeChatDO> findChats(String key, String value) {
        return UnAcknowledgeChatDO.find(UnAcknowledgeChatDO.class, key, value);
    }
}
