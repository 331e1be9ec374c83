// Stand-in for the host platform's interface: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity(boolean includeEntry);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);
}
