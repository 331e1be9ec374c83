// Stand-in for the host platform's class: rows of an entry are about to be deleted; a cancel keeps them.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import java.util.EventObject;

public class BeforeDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    /** The entry whose rows go. */
    public IDataEntityProperty getEntryProp() {
        return new DynamicProperty(entryKey, entryKey);
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
