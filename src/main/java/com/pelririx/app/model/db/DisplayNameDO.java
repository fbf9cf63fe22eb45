package com.pelririx.app.model.db;

import com.orm.SugarRecord;

/**
 * A display name from the pool of anonymous names; dirty once it has been handed out. Queried by
 * NAME.
 */
public class DisplayNameDO extends SugarRecord {
    private String name;
    private boolean dirty;

    public DisplayNameDO() {
    }

    public String getName() {
        return name;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
