// Stand-in for the host platform's class: an entity or entry with its declared fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class EntityType extends DynamicObjectType {

    private final Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, IDataEntityProperty> ordered = new LinkedHashMap<>();

    private String parentEntryKey;

    public EntityType(String name) {
        super(name);
    }

    /** The entry whose rows hold this entry's rows, or null for an entry of the header. */
    public String getParentEntryKey() {
        return parentEntryKey;
    }

    void setParentEntryKey(String parentEntryKey) {
        this.parentEntryKey = parentEntryKey;
    }

    void addField(IDataEntityProperty field) {
        fields.put(field.getName(), field);
        ordered.put(field.getName(), field);
    }

    /** A property added at run time; the stand-in indexes it at once. */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addField(property);
    }

    public void registerComplexProperty(DynamicProperty property) {
        addField(property);
    }

    public void addProperty(DynamicProperty property) {
        addField(property);
    }

    /** The declared fields, in order; a copy the caller may change. */
    public Map<String, IDataEntityProperty> getFields() {
        return new LinkedHashMap<>(ordered);
    }

    @Override
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties = super.getProperties();
        properties.putAll(fields);
        return properties;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return findField(name);
    }

    /** The declared field of that name, or null. */
    public IDataEntityProperty findField(String name) {
        return fields.get(name);
    }
}
