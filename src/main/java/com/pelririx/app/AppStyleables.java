package com.pelririx.app;

import java.util.Arrays;

/**
 * Attribute arrays that utils/ChatView reads by index. aapt numbers the ChatView attrs in
 * alphabetical order (res/values/attrs.xml), so each array is in ascending id order, as
 * obtainStyledAttributes needs.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        public static final int[] ChatView = {
                R.attr.backgroundColor,         // 0
                R.attr.bubbleBackgroundRcv,     // 1
                R.attr.bubbleBackgroundSend,    // 2
                R.attr.bubbleElevation,         // 3
                R.attr.inputBackgroundColor,    // 4
                R.attr.inputHintColor,          // 5
                R.attr.inputTextAppearance,     // 6
                R.attr.inputTextColor,          // 7
                R.attr.inputTextSize,           // 8
                R.attr.inputUseEditorAction,    // 9
                R.attr.messageTextColor,        // 10
                R.attr.messageTextSize,         // 11
                R.attr.receivedTextColor,       // 12
                R.attr.receivedTimeColor,       // 13
                R.attr.sendBtnBackgroundTint,   // 14
                R.attr.sendBtnIcon,             // 15
                R.attr.sendBtnIconTint          // 16
        };

        /**
         * Read from the style named by inputTextAppearance with the same indices as ChatView
         * (5 hint colour, 7 text colour, 8 text size), so it is ChatView's first nine entries.
         */
        public static final int[] ChatViewInputTextAppearance = Arrays.copyOf(ChatView, 9);
    }
}
