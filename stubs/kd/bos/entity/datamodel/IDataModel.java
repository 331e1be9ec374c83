// Stand-in for the host platform's interface: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    int createNewEntryRow(String entryKey);

    /** Appends the row given; its index. */
    int createNewEntryRow(String entryKey, DynamicObject row);

    /** The stand-in keeps no client-side copy of the data: nothing to refresh. */
    void updateCache();

    void deleteEntryData(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** The value of an entry's field at a row; null when there is no such row. */
    Object getValue(String key, int row);

    /** The live rows of an entry; a sub-entry's are those of its parent's current row. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /** The declared field of that name, or null. */
    IDataEntityProperty getProperty(String key);

    void setDataChanged(boolean changed);

    void deleteEntryRow(String entryKey, int row);
}
