/*
 * Keeps process-wide static copies of the registered contacts and a contact-name map, loading each
 * from RegisteredContactDao the first time it is asked for. Emptiness is the only sign that
 * nothing is loaded, so an empty result from the DAO is fetched again on the next call. refresh
 * drops both copies and reloads them; the acknowledged-chat list is only ever appended to.
 */
package com.pelririx.app.profile;

import android.content.Context;

import com.pelririx.app.dao.RegisteredContactDao;
import com.pelririx.app.model.db.AcknowledgeChatDO;
import com.pelririx.app.model.db.RegisteredContactDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactCache {
    private static List<AcknowledgeChatDO> acknowledgedChats = new ArrayList<>();
    private static List<RegisteredContactDO> registeredContacts = new ArrayList<>();
    private static Map<String, String> contactMap = new HashMap<>();

    public static void addAcknowledgedChat(AcknowledgeChatDO acknowledgeChatDO) {
        acknowledgedChats.add(acknowledgeChatDO);
    }

    /**
     * The context argument is not read; the DAO alone supplies the data.
     */
    public static List<RegisteredContactDO> getRegisteredContacts(Context context, RegisteredContactDao registeredContactDao) {
        if (registeredContacts.isEmpty()) {

            registeredContacts = registeredContactDao.getAllContacts();
            setRegisteredContacts(registeredContacts);
        }
        return registeredContacts;
    }

    public static void setRegisteredContacts(List<RegisteredContactDO> contacts) {
        registeredContacts = contacts;
    }

    public static Map<String, String> getContactMap(Context context, RegisteredContactDao registeredContactDao) {
        if (contactMap.isEmpty()) {
            contactMap = registeredContactDao.getContactNames();
            setContactMap(contactMap);
        }
        return contactMap;
    }

    public static void setContactMap(Map<String, String> contactMap) {
        ContactCache.contactMap = contactMap;
    }

    public static void refresh(Context context, RegisteredContactDao registeredContactDao) {
        registeredContacts = new ArrayList<>();
        // Clears the current map object in place, so a map a caller got earlier from getContactMap
        // is also emptied before the new one loads.
        contactMap.clear();
        getRegisteredContacts(context, registeredContactDao);
        getContactMap(context, registeredContactDao);
    }
}
