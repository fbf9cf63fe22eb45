/*
 * Keeps per-chat counts as one JSON string in shared preferences rather than in a table. Each call
 * reads the string and parses it into a RecentChatCountDO, whose map goes from chat id to count.
 * Updates then write the whole object back. All three public methods are synchronized on the
 * instance, so the read-modify-write in updateChatCount cannot interleave with another call on the
 * same instance.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.RecentChatCountDO;
import com.pelririx.app.prefs.SharedPrefsHelper;
import com.pelririx.app.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class RecentChatCountDao {
    private static volatile RecentChatCountDao instance;
    private Context context;

    private RecentChatCountDao(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation: the volatile field makes the finished instance visible to other
     * threads, and the context of the first call is kept.
     */
    public static RecentChatCountDao getInstance(Context context) {
        if (instance == null) {
            synchronized (RecentChatCountDao.class) {
                if (instance == null) {
                    instance = new RecentChatCountDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * A nonzero count is added to the stored value, and a zero count clears the entry. Example:
     * stored 3 with count 2 gives 5, and count 0 removes the chat id. Negative counts are added
     * the same way.
     */
    public synchronized void updateChatCount(String chatId, int count) {
        RecentChatCountDO recentChatCountDO = JsonUtils.fromJson(SharedPrefsHelper.getString(context, "recent_chat_count_pref"), RecentChatCountDO.class);

        // When nothing is stored yet, a zero count writes nothing, because there is no entry to
        // clear.
        if (recentChatCountDO == null && count != 0) {
            //First Event
            recentChatCountDO = new RecentChatCountDO();
            Map<String, Integer> chatCount = new HashMap<>();
            chatCount.put(chatId, count);
            recentChatCountDO.setRecentChatCountMap(chatCount);

            SharedPrefsHelper.putString(context, "recent_chat_count_pref", JsonUtils.toJson(recentChatCountDO, RecentChatCountDO.class));
        } else if (recentChatCountDO != null) {
            Map<String, Integer> chatCount = recentChatCountDO.getRecentChatCountMap();
            if (chatCount.get(chatId) == null && count != 0) {
                chatCount.put(chatId, count);
            } else if (count != 0) {
                // Reached only when the entry exists and count is nonzero, so the unboxing of the
                // stored Integer never sees null.
                chatCount.put(chatId, chatCount.get(chatId) + count);
            } else if (chatCount.get(chatId) != null) {
                chatCount.remove(chatId);
            }

            recentChatCountDO.setRecentChatCountMap(chatCount);

            SharedPrefsHelper.putString(context, "recent_chat_count_pref", JsonUtils.toJson(recentChatCountDO, RecentChatCountDO.class));
        }
    }

    public synchronized int getChatCount(String chatID) {
        RecentChatCountDO recentChatCountDO = JsonUtils.fromJson(SharedPrefsHelper.getString(context, "recent_chat_count_pref"), RecentChatCountDO.class);

        // A missing object, map or entry all read as 0, and zero counts are removed on update, so
        // an absent chat and a cleared one look the same to callers.
        return recentChatCountDO != null && recentChatCountDO.getRecentChatCountMap() != null && recentChatCountDO.getRecentChatCountMap().get(chatID) != null ? recentChatCountDO.getRecentChatCountMap().get(chatID) : 0;
    }

    /**
     * Each call parses the stored string again, so the returned object is new. Changing it does
     * not alter what is stored.
     */
    public synchronized RecentChatCountDO getRecentChatCount() {
        return JsonUtils.fromJson(SharedPrefsHelper.getString(context, "recent_chat_count_pref"), RecentChatCountDO.class);
    }
}
