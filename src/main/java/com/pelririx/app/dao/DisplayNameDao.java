/*
 * Keeps display-name records unique by name and tracks a dirty flag on each one. saveIfAbsent
 * stores a record only when no row has its name, and markDirty sets the flag on a row that already
 * exists. getNonDirtyDisplayNames reads the whole table and filters it in memory.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.DisplayNameDO;

import java.util.ArrayList;
import java.util.List;

public class DisplayNameDao {
    /**
     * Holds the shared instance together with the context from the call that created it.
     */
    private static DisplayNameDao instance;
    private Context context;

    private DisplayNameDao(Context context) {
        this.context = context;
    }

    public static DisplayNameDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DisplayNameDao.class) {
                instance = new DisplayNameDao(context);
            }
        }
        return instance;
    }

    public void saveIfAbsent(DisplayNameDO displayNameDO_) {
        // When a row with the name already exists, the caller's record is not saved, so any fields
        // in it that differ are dropped.
        DisplayNameDO displayNameDO = getByName(displayNameDO_.getName());
        if(displayNameDO == null) {
            displayNameDO_.save();
        }
    }

    public void markDirty(String name) {
        // Precondition: a row with this name must already be stored.
        DisplayNameDO displayNameDO = getByName(name);
        displayNameDO.setDirty(true);
        displayNameDO.save();
    }

    public DisplayNameDO getByName(String name) {
        List<DisplayNameDO> displayNameDOS = findBy("name = ?", name);
        // When several rows share a name, the first one returned wins.
        if(displayNameDOS.size() > 0) return displayNameDOS.get(0);
        return null;
    }

    private List<DisplayNameDO> findBy(String field, String value) {
        return DisplayNameDO.find(DisplayNameDO.class, field, value);
    }

    /**
     * Loads every row and keeps, in table order, only those whose isDirty returns false.
     */
    public List<DisplayNameDO> getNonDirtyDisplayNames() {
        List<DisplayNameDO> displayNameDOS = DisplayNameDO.listAll(DisplayNameDO.class);
        List<DisplayNameDO> nonDirtyDisplayNames = new ArrayList<>();
        for(DisplayNameDO displayNameDO : displayNameDOS) {
            if(!displayNameDO.isDirty()) {
                nonDirtyDisplayNames.add(displayNameDO);
            }
        }
        return nonDirtyDisplayNames;
    }
}
