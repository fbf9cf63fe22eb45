/*
 * Binds to the activity's input and send views, first inflating the fallback bar when either view
 * is missing. It tints the send button and turns text edits into typing events. The typing flag
 * and the stopTyping runnable are shared by the edit path and the delayed callback, and both run
 * on the main looper. Each edit cancels the pending stop and posts it again, so onTyping fires
 * once per burst and onStopTyping fires once after the last edit.
 */
package com.pelririx.app.utils.emojilibrary.controller;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ImageViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelririx.app.R;
import com.pelririx.app.utils.emojilibrary.model.layout.EmojiCompatActivity;
import com.pelririx.app.utils.emojilibrary.model.layout.WhatsAppPanelEventListener;

/**
 * Chat input bar: the EditText R.id.input and the send button R.id.send of the activity's layout
 * (when the layout has none, the bar of utils_whatsapp_panel is added at the bottom of the
 * screen). Reports send taps, the start of typing and a pause of STOP_TYPING_DELAY_MS.
 */
public class WhatsAppPanel {

    private static final long STOP_TYPING_DELAY_MS = 2000;

    private final WhatsAppPanelEventListener listener;
    private final EditText input;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between an onTyping call and its matching onStopTyping call, so that each event is
     * reported only once per burst of typing.
     */
    private boolean typing;

    private final Runnable stopTyping = new Runnable() {
        @Override
        public void run() {
            if (typing) {
                typing = false;
                listener.onStopTyping();
            }
        }
    };

    public WhatsAppPanel(EmojiCompatActivity activity, WhatsAppPanelEventListener listener, int sendButtonColorRes) {
        this.listener = listener;
        // If either view is missing, the whole bar is inflated into the content view, and the
        // lookups below then search the new views as well.
        if (activity.findViewById(R.id.input) == null || activity.findViewById(R.id.send) == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            LayoutInflater.from(activity).inflate(R.layout.utils_whatsapp_panel, content, true);
        }
        input = activity.findViewById(R.id.input);
        View sendButton = activity.findViewById(R.id.send);

        ColorStateList color = ColorStateList.valueOf(ContextCompat.getColor(activity, sendButtonColorRes));
        // A button with a background has that background tinted; otherwise an ImageView has its
        // image tinted, and any other kind of view stays untinted.
        if (sendButton.getBackground() != null) {
            ViewCompat.setBackgroundTintList(sendButton, color);
        } else if (sendButton instanceof ImageView) {
            ImageViewCompat.setImageTintList((ImageView) sendButton, color);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhatsAppPanel.this.listener.onSendClicked();
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text becoming empty counts as stopping, not as typing.
                onTextEdited(s.length() == 0);
            }
        });
    }

    private void onTextEdited(boolean empty) {
        // Only the timer from the latest edit stays pending: edits at 0 s and 1.5 s report the
        // stop at 3.5 s.
        handler.removeCallbacks(stopTyping);
        if (empty) {
            // Stops at once instead of after the delay; this does nothing if typing had not
            // started.
            stopTyping.run();
            return;
        }
        if (!typing) {
            typing = true;
            listener.onTyping();
        }
        handler.postDelayed(stopTyping, STOP_TYPING_DELAY_MS);
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
        // Puts the cursor at the end. The text change also reaches the watcher, so text set here
        // reports typing, and an empty string reports a stop.
        input.setSelection(input.length());
    }
}
