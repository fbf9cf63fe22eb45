package com.pelririx.app.model.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Unseen message counts by chat id, kept as JSON in the SharedPreferences key recent_chat_count_pref
 * rather than in a table.
 */
public class RecentChatCountDO {
    /**
     * Starts as an empty non-null map, but the setter accepts null. The getter returns the live
     * map for in-place edits.
     */
    private Map<String,Integer> recentChatCountMap=new HashMap<>();

    public Map<String, Integer> getRecentChatCountMap() {
        return recentChatCountMap;
    }

    public void setRecentChatCountMap(Map<String, Integer> recentChatCountMap) {
        this.recentChatCountMap = recentChatCountMap;
    }
}
