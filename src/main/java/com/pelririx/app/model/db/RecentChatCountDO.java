package com.pelririx.app.model.db;

import java.util.HashMap;
import java.util.Map;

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
