package com.pelririx.app.model;

/**
 * The screen in the foreground, as AppController records it; UM is the under-maintenance screen.
 * These are bare identifiers; reordering constants changes their ordinal values.
 */
public enum Activities {
    CHAT,COMMENT,CREATE_POST,EDIT_PROFILE,GENERATED_QR_CODE,HOME,PHONE_VERIFICATION,PROFILE,USER_LIST,VERIFY_EMAIL,VERIFY_OTP,WELCOME,UM
}
