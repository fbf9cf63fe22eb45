/*
 * Stores contacts known to be registered, one row per mobile number, and answers lookups against
 * them. saveContact upserts by mobile number, setBlocked changes the blocked flag of an existing
 * row, and isRegistered tests for any row with a number. getContactNames builds an in-memory map
 * from chat id to name on a call that finds it empty, then keeps returning that map. Saves made
 * after the map is built do not touch it, so a newly saved name is not visible there.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.RegisteredContactDO;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisteredContactDao {
    private static volatile RegisteredContactDao instance;
    private Context context;

    /**
     * Cache filled by getContactNames and keyed by chat id. It stays empty until first requested
     * and is reloaded only while still empty, for example when there were no contacts.
     */
    private Map<String, String> contactNames = new HashMap<>();

    private RegisteredContactDao(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation with a volatile field; only the first caller's context is kept.
     */
    public static RegisteredContactDao getInstance(Context context) {
        if (instance == null) {
            synchronized (RegisteredContactDao.class) {
                if (instance == null) {
                    instance = new RegisteredContactDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Upsert keyed on mobile number: chat id, name, blocked flag and status are copied onto the
     * first stored row with that number, or onto a new row.
     */
    public void saveContact(RegisteredContactDO registeredContactDO) {

        List<RegisteredContactDO> registeredContactDOs = findContacts("mobile_number = ?", registeredContactDO.getMobileNumber());
        RegisteredContactDO _registeredContactDO = null;

        if (registeredContactDOs.size() > 0) {
            _registeredContactDO = registeredContactDOs.get(0);
        }

        if (_registeredContactDO == null) {
            _registeredContactDO = new RegisteredContactDO();
        }

        _registeredContactDO.setChatId(registeredContactDO.getChatId());
        _registeredContactDO.setName(registeredContactDO.getName());
        _registeredContactDO.setMobileNumber(registeredContactDO.getMobileNumber());
        _registeredContactDO.setBlocked(registeredContactDO.isBlocked());
        _registeredContactDO.setStatus(registeredContactDO.getStatus());
        _registeredContactDO.save();

        Logger.debug("RegisteredContactDao", "Inserting registered contacts " + registeredContactDO.toString(), Logger.LogType.DAO);
    }

    /**
     * Does nothing when no row has this mobile number; it never creates a row.
     */
    public void setBlocked(boolean blocked, String contact) {
        List<RegisteredContactDO> registeredContactDOs = findContacts("mobile_number = ?", contact);

        RegisteredContactDO registeredContactDO = null;

        if (registeredContactDOs.size() > 0) {
            registeredContactDO = registeredContactDOs.get(0);
        }

        if (registeredContactDO != null) {
            registeredContactDO.setBlocked(blocked);
            registeredContactDO.save();
            Logger.debug("RegisteredContactDao", "Updating blocked status in contacts " + registeredContactDO.toString(), Logger.LogType.DAO);
        }
    }

    /**
     * Returns an empty list in place of null, so callers and getContactNames can iterate without a
     * check.
     */
    public List<RegisteredContactDO> getAllContacts() {
        List<RegisteredContactDO> registeredContactDOs = RegisteredContactDO.listAll(RegisteredContactDO.class);
        if (registeredContactDOs == null) {
            registeredContactDOs = new ArrayList<>();
        }
        return registeredContactDOs;
    }

    public Map<String, String> getContactNames() {
        // Loaded only while empty, so after the first load the same map is returned unchanged.
        if (contactNames.isEmpty()) {
            if (contactNames.isEmpty()) {
                List<RegisteredContactDO> registeredContactDOs = getAllContacts();

                for (RegisteredContactDO registeredContactDO : registeredContactDOs) {
                    // If two rows share a chat id, the name from the row listed later wins.
                    contactNames.put(registeredContactDO.getChatId(), registeredContactDO.getName());
                }
            }
            // Logs only on calls that found the cache empty on entry.
            Logger.debug("RegisteredContactDao", "Fetching registered contacts " + contactNames.toString(), Logger.LogType.DAO);
        }
        return contactNames;
    }

    private List<RegisteredContactDO> findContacts(String key, String value) {
        return RegisteredContactDO.find(RegisteredContactDO.class, key, value);
    }

    /**
     * True when at least one row has this mobile number; the number must match the stored text.
     */
    public boolean isRegistered(String mobileNumber) {
        List<RegisteredContactDO> registeredContactDOs = findContacts("mobile_number = ?", mobileNumber);

        return registeredContactDOs.size() > 0;
    }
}
