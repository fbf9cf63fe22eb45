/*
 * Persists acknowledged-chat records keyed by their code, and hands each saved record to
 * ContactCache as well. One lazily created instance is shared, and every query goes through the
 * record class's static find, listAll, save and delete calls. findBy wraps find with a where
 * clause that has one placeholder. Saving is an upsert on the code, and status updates leave rows
 * already marked SEEN unchanged. Removal works by chat id rather than by code.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.ChatMessage;
import com.pelririx.app.model.db.AcknowledgeChatDO;
import com.pelririx.app.profile.ContactCache;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AcknowledgeChatDao {
    /**
     * Declared volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AcknowledgeChatDao instance;
    private Context context;

    private AcknowledgeChatDao(Context context) {
        this.context = context;
    }

    /**
     * Only the context of the first caller is kept; later calls return the existing instance and
     * their context goes unused.
     */
    public static AcknowledgeChatDao getInstance(Context context) {
        if (instance == null) {
            synchronized (AcknowledgeChatDao.class) {
                if (instance == null) {
                    instance = new AcknowledgeChatDao(context);
                }
            }
        }
        return instance;
    }

    public void saveAcknowledgeChat(AcknowledgeChatDO acknowledgeChatDO_) {
        // Works as an upsert: when rows share the code, the first one returned is overwritten;
        // otherwise a new record is built. Any further rows with the same code are left as they
        // are.
        List<AcknowledgeChatDO> acknowledgeChatDOs = findBy("code = ?", acknowledgeChatDO_.getCode());
        AcknowledgeChatDO acknowledgeChatDO = null;
        if(acknowledgeChatDOs.size() > 0) acknowledgeChatDO = acknowledgeChatDOs.get(0);

        if(acknowledgeChatDO == null) acknowledgeChatDO = new AcknowledgeChatDO();
        acknowledgeChatDO.setChatId(acknowledgeChatDO_.getChatId());
        acknowledgeChatDO.setCode(acknowledgeChatDO_.getCode());
        acknowledgeChatDO.setDisplayName(acknowledgeChatDO_.getDisplayName());
        acknowledgeChatDO.setMessageCodeStatus(acknowledgeChatDO_.getMessageCodeStatus());
        acknowledgeChatDO.setText(acknowledgeChatDO_.getText());
        acknowledgeChatDO.setTime(acknowledgeChatDO_.getTime());
        acknowledgeChatDO.setSent(acknowledgeChatDO_.getSent());
        acknowledgeChatDO.save();

        // The cache receives the caller's argument rather than the record that was just saved.
        ContactCache.addAcknowledgedChat(acknowledgeChatDO_);

        Logger.debug("AcknowledgedChatDao", "Inserting acknowledge chats " +
                acknowledgeChatDO_.toString(), Logger.LogType.DAO);
    }

    public void updateMessageStatus(String code, String messageCodeStatus) {
        List<AcknowledgeChatDO> acknowledgeChatDOs = findBy("code = ?",
                code);
        AcknowledgeChatDO acknowledgeChatDO = null;
        if(acknowledgeChatDOs.size() > 0) {
            acknowledgeChatDO = acknowledgeChatDOs.get(0);
        }

        // When no row has the code, nothing is saved and nothing is logged.
        if(acknowledgeChatDO != null) {
            // SEEN is final: once a row holds it, any later status is dropped, yet the row is
            // still saved.
            if(!acknowledgeChatDO.getMessageCodeStatus()
                    .equals(ChatMessage.MessageStatus.SEEN.name())) {
                acknowledgeChatDO.setMessageCodeStatus(messageCodeStatus);
            }
            acknowledgeChatDO.save();
            Logger.debug("AcknowledgedChatDao", "Updating message status " +
                    code + " " + messageCodeStatus, Logger.LogType.DAO);
        }
    }

    public boolean hasChat(String code) {
        List<AcknowledgeChatDO> acknowledgeChatDOs = findBy("code = ?", code);
        // True only when a row matched and the stored code of the first match equals the argument,
        // ignoring case.
        return acknowledgeChatDOs.size() > 0 &&
                acknowledgeChatDOs.get(0).getCode().equalsIgnoreCase(code);
    }

    public List<AcknowledgeChatDO> getAllAcknowledgeChats() {
        List<AcknowledgeChatDO> acknowledgeChatDOs = AcknowledgeChatDO.listAll(AcknowledgeChatDO.class);
        // A null result from listAll becomes an empty list, so callers can iterate without
        // checking for null.
        if(acknowledgeChatDOs == null) {
            acknowledgeChatDOs = new ArrayList<AcknowledgeChatDO>();
        }
        Logger.debug("AcknowledgedChatDao", "Fetching acknowledge chats " +
                acknowledgeChatDOs.toString(), Logger.LogType.DAO);
        return acknowledgeChatDOs;
    }

    public void deleteByChatId(String chatId) {
        // Deletes every row whose chat_id matches, not just the first; with a null result nothing
        // is deleted but the deletion is still logged.
        List<AcknowledgeChatDO> acknowledgeChatDOs = AcknowledgeChatDO.find(AcknowledgeChatDO.class, "chat_id = ?", chatId);
        if(acknowledgeChatDOs != null) {
            for(AcknowledgeChatDO acknowledgeChatDO : acknowledgeChatDOs) {
                acknowledgeChatDO.delete();
            }
        }
        Logger.debug("AcknowledgedChatDao", "Deleting chats " + chatId, Logger.LogType.DAO);

    }

    /**
     * field is a complete where clause with one placeholder, such as "code = ?", and value is
     * bound to that placeholder.
     */
    private List<AcknowledgeChatDO> findBy(String field, String value) {
        return AcknowledgeChatDO.find(AcknowledgeChatDO.class, field, value);
    }

}
