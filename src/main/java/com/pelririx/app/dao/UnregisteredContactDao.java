/*
 * Records contacts that are not registered, one row per mobile number holding the number and a
 * name. saveUnregisteredContact upserts by mobile number, isUnregistered tests for a row, and
 * getUnregisteredContact returns the first matching row or null. All three query through
 * findUnregisteredContacts with the mobile_number column.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.UnregisterContactDO;
import com.pelririx.app.utils.Logger;

import java.util.List;

public class UnregisteredContactDao {
    private static UnregisteredContactDao instance;
    private Context context;

    private UnregisteredContactDao(Context context) {
        this.context = context;
    }

    public static UnregisteredContactDao getInstance(Context context) {
        if (instance == null) {
            synchronized (UnregisteredContactDao.class) {
                instance = new UnregisteredContactDao(context);
            }
        }
        return instance;
    }

    /**
     * Only number and name are stored; saving a number that already exists overwrites its stored
     * name.
     */
    public void saveUnregisteredContact(UnregisterContactDO unregisterContactDO) {

        List<UnregisterContactDO> unregisteredContactDOS = findUnregisteredContacts("mobile_number = ?", unregisterContactDO.getMobileNumber());

        UnregisterContactDO _unregisterContactDO = null;

        if (unregisteredContactDOS.size() > 0) {
            _unregisterContactDO = unregisteredContactDOS.get(0);
        }

        if (_unregisterContactDO == null) {
            _unregisterContactDO = new UnregisterContactDO();
        }

        _unregisterContactDO.setMobileNumber(unregisterContactDO.getMobileNumber());
        _unregisterContactDO.setName(unregisterContactDO.getName());
        _unregisterContactDO.save();

        Logger.debug("UnRegisteredContactDao", "Inserting unregistered contact dos " + unregisterContactDO.toString(), Logger.LogType.DAO);
    }

    private List<UnregisterContactDO> findUnregisteredContacts(String key, String value) {
        return UnregisterContactDO.find(UnregisterContactDO.class, key, value);
    }

    /**
     * True when at least one row has this number.
     */
    public boolean isUnregistered(String mobileNumber) {
        List<UnregisterContactDO> unregisterContactDOS = findUnregisteredContacts("mobile_number = ?", mobileNumber);

        return unregisterContactDOS.size() > 0;
    }

    /**
     * Returns null when the number has no row, so callers must check the result.
     */
    public UnregisterContactDO getUnregisteredContact(String number) {
        List<UnregisterContactDO> unregisterContactDOS = findUnregisteredContacts("mobile_number = ?", number);

        return unregisterContactDOS.size() > 0 ? unregisterContactDOS.get(0) : null;
    }
}
