// Stand-in for the host platform's class: one changed value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;

public class ChangeData extends RowDataEntity {

    private final Object oldValue;
    private final Object newValue;

    /** The row of the changed entry field (0 for a header field) and the data it belongs to. */
    public ChangeData(Object oldValue, Object newValue, int rowIndex, DynamicObject dataEntity) {
        super(rowIndex, dataEntity);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
