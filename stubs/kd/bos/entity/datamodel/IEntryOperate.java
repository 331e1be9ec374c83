// Stand-in for the host platform's interface: the entry rows of a model, as a grid reaches them.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    int getEntryRowCount(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
