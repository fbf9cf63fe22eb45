/*
 * Wraps ChatListDao in one shared instance so chat-list reads and writes all go through the same
 * object. getInstance creates it lazily with double-checked locking on a volatile field, and each
 * method builds or forwards its arguments to a single DAO call.
 */
package com.pelririx.app.profile;

import android.content.Context;

import com.pelririx.app.dao.ChatListDao;
import com.pelririx.app.model.db.ChatListDO;

import java.util.List;

public class ChatListManager {
    /**
     * Volatile so a thread that sees a non-null instance also sees its constructor's writes.
     */
    private static volatile ChatListManager instance = null;
    private Context context;
    private ChatListDao chatListDao;

    private ChatListManager(Context context) {
        this.context = context;
        this.chatListDao = ChatListDao.getInstance(context);
    }

    /**
     * Only the context passed on the first call is kept; contexts passed to later calls are
     * ignored.
     */
    public static ChatListManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ChatListManager.class) {
                if (instance == null) {
                    instance = new ChatListManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new ChatListDO from its arguments alone, so callers must pass every value
     * shown here, even those that did not change.
     */
    public void saveChat(String chatId, String timestamp, String lastMessage, int unseenMessageCount, String displayName, String lastMessageStatus) {
        ChatListDO chatListDO = new ChatListDO();
        chatListDO.setChatId(chatId);
        chatListDO.setLastMessage(lastMessage);
        chatListDO.setUnSeenMessageCount(unseenMessageCount);
        chatListDO.setTimestamp(timestamp);
        chatListDO.setDisplayName(displayName);
        chatListDO.setLastMessageStatus(lastMessageStatus);
        chatListDao.updateChatList(chatListDO);
    }


    /**
     * A chat id without a row gets one; an existing row is left as it is.
     */
    public void addChat(String chatId) {
        chatListDao.insertChatIdIfAbsent(chatId);
    }

    public List<ChatListDO> getChats() {
        return chatListDao.getAllChats();
    }

    public void setChatBlocked(boolean blocked, String chatId) {
        chatListDao.updateBlockedStatus(blocked, chatId);
    }

    public void updateMessageStatus(String status, String chatId) {
        chatListDao.updateLastMessageStatus(status, chatId);
    }

    public ChatListDO getChat(String chatId) {
        return chatListDao.getChatById(chatId);
    }

    public void removeChat(String chatId) {
        chatListDao.deleteChat(chatId);
    }


}
