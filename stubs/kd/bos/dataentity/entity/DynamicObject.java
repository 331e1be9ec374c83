// Stand-in for the host platform's class: a schemaless data entity whose property names ignore case.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** An object of no entity. */
    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** The object whose entry holds this row; the stand-in keeps rows inside their holder's entry, so nothing changes. */
    public void setParent(Object parent) {
    }

    /** Where the object came from: it is from the store once it has a pk there. */
    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The live property map; the host's store and model read and copy through it. */
    public Map<String, Object> properties() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The whole name first, then a dotted path through references; a declared decimal or checkbox is never null but 0 or false. */
    public Object get(String name) {
        Object empty = values.get(name) == null ? EntityMetadataCache.getEmptyValue(type.getName(), name) : null;
        if (empty != null) {
            return empty;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = values.get(name.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A plain text value reads as a LocaleString too. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /** The type of the data entity; for an entry row the entry key. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry exists on first access. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }
}
