// The host platform's stand-in: a form's data model over one data entity. Setting a reference field
// by its pk loads the record from the store; every change is told to the form's plug-ins.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataModel extends AbstractFormDataModel {

    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** The record of that pk, when it is stored. */
    boolean load(Object pk) {
        DynamicObject stored = Store.loadSingle(type.getName(), pk);
        data = stored == null ? data : stored;
        return stored != null;
    }

    /**
     * A new record with the platform's defaults: a declared main org "org" is the current org, a bill's status
     * its entity's save status, a field with a declared default that value; a declared header field named by a
     * custom param takes its value, as a tree list does for a child's parent.
     */
    void createNewData(Map<String, Object> customParams) {
        data = BusinessDataServiceHelper.newDynamicObject(type.getName());
        if (type.findField("org") != null) {
            data.set("org", convert(type.findField("org"), RequestContext.get().getOrgId()));
        }
        if (view instanceof BillView) {
            data.set(EntityMetadataCache.getStatusField(type.getName()), EntityMetadataCache.getOperationStatus(type.getName(), "save"));
        }
        for (Map.Entry<String, Object> value : EntityMetadataCache.getDefaultValues(type.getName()).entrySet()) {
            data.set(value.getKey(), value.getValue());
        }
        for (Map.Entry<String, Object> param : customParams.entrySet()) {
            IDataEntityProperty field = type.findField(param.getKey());
            if (field != null) {
                data.set(field.getName(), convert(field, param.getValue()));
            }
        }
    }

    /** The bill written with its status, then read back as it was stored. */
    void save(String billStatus) {
        data.set(EntityMetadataCache.getStatusField(type.getName()), billStatus);
        SaveServiceHelper.save(new DynamicObject[]{data});
        load(data.getPkValue());
    }

    /** A header field's value; an entry field's at the entry's current row. */
    @Override
    public Object getValue(String key) {
        EntityType entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        EntityType entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /**
     * The row counts for a field of an entry; a header field ignores it. A declared date set to empty text holds
     * none. Only a change is told to the plug-ins.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        EntityType entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry.getName()).get(row);
        IDataEntityProperty field = (entry == null ? type : entry).findField(key);
        Object newValue = "".equals(value) && EntityMetadataCache.isDate(type.getName(), key) ? null : convert(field, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        if (!isInitializing() && !QFilter.same(oldValue, newValue)) {
            view.propertyChanged(field == null ? new DynamicProperty(key, key) : field, oldValue, newValue, entry == null ? 0 : row, target);
        }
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
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        return rows.size() - 1;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** A sub-entry (an entry declared with a parent entry) lives in its parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entry = type.getAllEntities().get(entryKey);
        String parent = entry == null ? null : entry.getParentEntryKey();
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        int parentRow = getEntryCurrentRowIndex(parent);
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(entry);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The focused row: the first one until another is set, -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        EntityType entry = entryOf(key);
        return (entry == null ? type : entry).findField(key);
    }

    /** The stand-in asks nothing about unsaved changes on closing: nothing to mark. */
    @Override
    public void setDataChanged(boolean changed) {
    }

    private EntityType entryOf(String key) {
        for (EntityType entry : type.getAllEntities().values()) {
            if (entry.findField(key) != null) {
                return entry;
            }
        }
        return null;
    }

    /** A reference set by pk holds its record; a multi-select reference set by pks holds a row a record. */
    private static Object convert(IDataEntityProperty field, Object value) {
        if (field instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return Store.loadSingle(((BasedataProp) field).getBaseEntityId(), value);
        }
        if (field instanceof MulBasedataProp && value instanceof Object[]) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(field.getName()));
            for (Object pk : (Object[]) value) {
                rows.addNew().set("fbasedataid", convert(((MulBasedataProp) field).getRefBaseProp(), pk));
            }
            return rows;
        }
        return value;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        getEntryEntity(entryKey).number(row);
    }
}
