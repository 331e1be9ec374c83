// Stand-in for the host platform's class: an entity or entry with its declared fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, IDataEntityProperty> ordered = new LinkedHashMap<>();

    public EntityType(String name) {
        super(name);
    }

    void addField(IDataEntityProperty field) {
        fields.put(field.getName(), field);
        ordered.put(field.getName(), field);
    }

    /** The declared fields, in order; a copy the caller may change. */
    public Map<String, IDataEntityProperty> getFields() {
        return new LinkedHashMap<>(ordered);
    }

    /** The declared field of that name, or null. */
    public IDataEntityProperty findField(String name) {
        return fields.get(name);
    }
}
