package com.pelririx.app.utils;

public class TextUtils {

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
