/*
 * Wraps one shared Gson instance with a fixed date pattern and HTML escaping turned off, so
 * characters such as < and = are written as they are. The fromJson variants return null instead of
 * throwing when parsing fails.
 */
package com.pelririx.app.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JsonUtils {
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .disableHtmlEscaping()
            .create();

    public JsonUtils() {
    }

    public static String toJson(Object object, Type typeOfSrc) {
        return gson.toJson(object, typeOfSrc);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String string, Class<T> classOfT) {
        Object object = null;
        try {
            // Catches every exception, so any Gson failure, not only bad syntax, comes back as
            // null.
            object = gson.fromJson(string, classOfT);
        } catch (Exception e) {
        }
        return (T)object;
    }

    public static <T> T fromJson(String json, Type type) {
        Object result = null;
        try {
            // Only JsonSyntaxException is swallowed here and in the JsonElement variant below;
            // other Gson exceptions still reach the caller.
            result = gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
        }
        return (T)result;
    }

    public static <T> T fromJson(JsonElement json, Class<T> classOfT) {
        Object result = null;
        try {
            result = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
        }
        return (T)result;
    }
}
