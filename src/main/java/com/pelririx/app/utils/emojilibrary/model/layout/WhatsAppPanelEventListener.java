package com.pelririx.app.utils.emojilibrary.model.layout;

/**
 * Events of the chat input panel.
 */
public interface WhatsAppPanelEventListener {

    void onSendClicked();

    /** The user started typing. */
    void onTyping();

    /** The user paused typing, or the input was emptied. */
    void onStopTyping();
}
