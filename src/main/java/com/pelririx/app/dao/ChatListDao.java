/*
 * Keeps the chat list table, one row per chat id, behind a lazily created shared instance.
 * updateChatList replaces a row in full while keeping the blocked flag sticky. The other updaters
 * change a single column on an existing row and do nothing when the chat id is missing.
 * insertChatIdIfAbsent adds a bare row that holds only the id. Reads go through findBy, and where
 * one row is wanted the first match is taken.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.ChatListDO;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatListDao {
    /**
     * Holds the instance that getInstance returns; the context given when it was created is the
     * one kept.
     */
    private static ChatListDao instance;
    private Context context;

    private ChatListDao(Context context) {
        this.context = context;
    }

    public static ChatListDao getInstance(Context context) {
        if (instance == null) {
            synchronized (ChatListDao.class) {
                instance = new ChatListDao(context);
            }
        }
        return instance;
    }

    /**
     * Replaces rather than updates: the old row is deleted and a fresh one is inserted, so the row
     * gets a new id. A blocked chat stays blocked.
     */
    public void updateChatList(ChatListDO chatListDO_) {
        // Only the first row with this chat id is read and deleted.
        List<ChatListDO> chatListDOs = findBy("chat_id = ?", chatListDO_.getChatId());
        ChatListDO chatListDO = null;
        if(chatListDOs.size() > 0) chatListDO = chatListDOs.get(0);

        // Blocking is sticky. If the incoming flag is false and the stored one is true, the result
        // is true; if the incoming flag is true, the result is true whatever was stored.
        boolean blocked = chatListDO_.isBlocked();
        if(chatListDO != null) {
            blocked = blocked || chatListDO.isBlocked();
            chatListDO.delete();
        }

        // Fields not copied below, such as the last message status set by updateLastMessageStatus,
        // are lost together with the deleted row.
        chatListDO = new ChatListDO();
        chatListDO.setChatId(chatListDO_.getChatId());
        chatListDO.setBlocked(blocked);
        chatListDO.setDisplayName(chatListDO_.getDisplayName());
        chatListDO.setMobileNumber(chatListDO_.getMobileNumber());
        chatListDO.setUnSeenMessageCount(chatListDO_.getUnSeenMessageCount());
        chatListDO.setTimestamp(chatListDO_.getTimestamp());
        chatListDO.setLastMessage(chatListDO_.getLastMessage());
        chatListDO.save();

        Logger.debug("ChatListDao", "Updating all fields of chat list " +
                chatListDO_.toString(), Logger.LogType.DAO);
    }

    public void updateBlockedStatus(boolean blocked, String chatId) {
        List<ChatListDO> chatListDOs = findBy("chat_id = ?",
                chatId);
        ChatListDO chatListDO = null;
        if(chatListDOs.size() > 0) {
            chatListDO = chatListDOs.get(0);
        }

        // When no row has the chat id, nothing is saved and nothing is logged.
        if(chatListDO != null) {
            chatListDO.setBlocked(blocked);
            chatListDO.save();
            Logger.debug("ChatListDao", "Updating blocked status " +
                    chatId + " " + blocked, Logger.LogType.DAO);
        }
    }

    public void updateLastMessageStatus(String lastMessageStatus, String chatId) {
        List<ChatListDO> chatListDOs = findBy("chat_id = ?",
                chatId);
        ChatListDO chatListDO = null;
        if(chatListDOs.size() > 0) {
            chatListDO = chatListDOs.get(0);
        }

        if(chatListDO != null) {
            chatListDO.setLastMessageStatus(lastMessageStatus);
            chatListDO.save();
            // A null status shows in the log as an empty string.
            Logger.debug("ChatListDao", "Updating last message status " +
                    chatId + " " + (lastMessageStatus != null ? lastMessageStatus : ""), Logger.LogType.DAO);
        }
    }

    public void insertChatIdIfAbsent(String chatId) {
        List<ChatListDO> chatListDOs = findBy("chat_id = ?", chatId);
        ChatListDO chatListDO = null;
        if(chatListDOs.size() > 0) {
            chatListDO = chatListDOs.get(0);
        }

        // An existing row is left unchanged; the log line is written either way.
        if(chatListDO == null) {
            chatListDO = new ChatListDO();
            chatListDO.setChatId(chatId);
            chatListDO.save();
        }
        Logger.debug("ChatListDao", "Inserting chatId " +
                chatListDO.toString(), Logger.LogType.DAO);
    }

    public List<ChatListDO> getAllChats() {
        List<ChatListDO> chatListDOs = ChatListDO.listAll(ChatListDO.class);
        // A null result from listAll becomes an empty list.
        if(chatListDOs == null) {
            chatListDOs = new ArrayList<ChatListDO>();
        }
        Logger.debug("ChatListDao", "Fetching chat list do " + chatListDOs.toString(),
                Logger.LogType.DAO);
        return chatListDOs;
    }

    public void deleteChat(String chatId) {
        // Deletes every row with the chat id, not only the first.
        List<ChatListDO> chatListDOs = ChatListDO.find(ChatListDO.class, "chat_id = ?", chatId);
        if(chatListDOs != null) {
            for(ChatListDO chatListDO : chatListDOs) {
                chatListDO.delete();
            }
        }
        Logger.debug("ChatListDao", "Deleting chat " + chatId, Logger.LogType.DAO);
    }

    private List<ChatListDO> findBy(String field, String value) {
        return ChatListDO.find(ChatListDO.class, field, value);
    }

    /**
     * Returns the first row for the chat id, or null when none exists.
     */
    public ChatListDO getChatById(String chatId) {
        List<ChatListDO> chatListDOs = findBy("chat_id = ?", chatId);
        if(chatListDOs.size() > 0) {
            return chatListDOs.get(0);
        }
        return null;
    }

}
