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

    /** Appends a new row whose pk stays 0 until it is saved. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", 0L);
        add(row);
        return row;
    }

    /** Appends a row; one with no number "seq" is numbered. */
    @Override
    public boolean add(DynamicObject row) {
        super.add(row);
        if (row.get("seq") == null) {
            number(size() - 1);
        }
        return true;
    }

    /** The rows from that index on take their position as their number "seq", from 1, as after a row above them goes. */
    public void number(int from) {
        for (int i = from; i < size(); i++) {
            get(i).set("seq", i + 1);
        }
    }

    /** Rows of no declared type yet. */
    public DynamicObjectCollection() {
        this(null);
    }
}
