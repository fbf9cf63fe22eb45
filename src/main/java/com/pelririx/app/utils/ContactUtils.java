package com.pelririx.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class ContactUtils {

    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    };

    /**
     * Phone contacts keyed by the last 10 digits of the number, with the display name as value.
     * Numbers with fewer than 10 digits are left out; for a number held twice the later row wins.
     * Empty without the READ_CONTACTS permission or a provider answer.
     */
    public static Map<String, String> getContacts(Context context) {
        Map<String, String> contacts = new HashMap<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return contacts;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION, null, null, null);
            if (cursor == null) {
                return contacts;
            }
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                String digits = number == null ? "" : number.replaceAll("\\D", "");
                if (digits.length() >= 10) {
                    contacts.put(digits.substring(digits.length() - 10), cursor.getString(1));
                }
            }
        } catch (SecurityException e) {
            Logger.error("ContactUtils", "Contacts not readable: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }
}
