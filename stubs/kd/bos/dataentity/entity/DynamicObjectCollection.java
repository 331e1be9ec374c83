// Stand-in for the host platform's class: the live rows of an entry or a multi-value field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** Rows of an entry held by the parent object. */
    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this(rowType);
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Appends a new row whose pk stays 0 until it is saved; its number "seq" is its position, from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", 0L);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

    /** Rows of no declared type yet. */
    public DynamicObjectCollection() {
        this(null);
    }
}
