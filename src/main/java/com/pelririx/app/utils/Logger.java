/*
 * Writes Android log lines whose tag is a fixed prefix followed by the caller's class name. debug
 * picks the prefix from the LogType: for example, DAO with class Foo gives the tag
 * chat_logger_daoFoo. error, warning and verbose always use the general chat_logger_ prefix.
 */
package com.pelririx.app.utils;

import android.util.Log;

public class Logger {

    public enum LogType {
        DAO,
        EVENT,
        NETWORK,
        MESSAGE,
        NORMAL,
        PING_EVENT,
    }

    private static final String TAG = "chat_logger_";
    private static final String TAG_DAO = "chat_logger_dao";
    private static final String TAG_EVENT = "chat_logger_event";
    private static final String TAG_NETWORK = "chat_logger_network";
    private static final String TAG_MESSAGE = "chat_logger_message";
    private static final String TAG_PING_EVENT = "chat_logger_ping_event";

    public static void debug(final String clz, final String logs, final LogType logType) {
        // A null logType throws NullPointerException at this switch, as Java does for a switch on
        // a null enum.
        switch (logType) {

            case DAO:
                Log.d(TAG_DAO + clz, logs);
                break;

            case EVENT:
                Log.d(TAG_EVENT + clz, logs);
                break;

            case NETWORK:
                Log.d(TAG_NETWORK + clz, logs);
                break;

            case MESSAGE:
                Log.d(TAG_MESSAGE + clz, logs);
                break;

            case PING_EVENT:
                Log.d(TAG_PING_EVENT + clz, logs);
                break;

            case NORMAL:
                Log.d(TAG + clz, logs);
                break;

            default:
                break;
        }
    }

    public static void error(final String clz, final String logs) {
        Log.e(TAG + clz, logs);
    }

    public static void warning(final String clz, final String logs) {
        Log.w(TAG + clz, logs);
    }

    public static void verbose(final String clz, final String logs) {
        Log.v(TAG + clz, logs);
    }
}
