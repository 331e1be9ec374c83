// The host platform's stand-in: a form's data model over one data entity. Setting a reference field
// by its pk loads the record from the store; every change is told to the form's plug-ins.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataModel implements IDataModel {

    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;

    DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    boolean load(Object pk) {
        data = Store.loadSingle(type.getName(), pk);
        return data != null;
    }

    /** A new record; a declared header field named by a custom param takes its value, as a tree list does for a child's parent. */
    void createNewData(Map<String, Object> customParams) {
        data = BusinessDataServiceHelper.newDynamicObject(type.getName());
        for (Map.Entry<String, Object> param : customParams.entrySet()) {
            IDataEntityProperty field = type.findField(param.getKey());
            if (field != null) {
                data.set(field.getName(), convert(field, param.getValue()));
            }
        }
    }

    void save(String billStatus) {
        data.set("billstatus", billStatus);
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** The row counts for a field of an entry; a header field ignores it. */
    @Override
    public void setValue(String key, Object value, int row) {
        EntityType entry = entryOf(key);
        DynamicObject target = entry == null ? data : data.getDynamicObjectCollection(entry.getName()).get(row);
        IDataEntityProperty field = (entry == null ? type : entry).findField(key);
        Object newValue = convert(field, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        view.propertyChanged(field == null ? new DynamicProperty(key, key) : field, oldValue, newValue);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return data.getDynamicObjectCollection(entryKey).get(row);
    }

    private EntityType entryOf(String key) {
        for (EntityType entry : type.getAllEntities().values()) {
            if (entry.findField(key) != null) {
                return entry;
            }
        }
        return null;
    }

    private static Object convert(IDataEntityProperty field, Object value) {
        if (field instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return Store.loadSingle(((BasedataProp) field).getBaseEntityId(), value);
        }
        return value;
    }
}
