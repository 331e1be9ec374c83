// Stand-in for the host platform's class: one row of a data set, its values by field name.
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    /** The row's values by field name, as the host reads them. */
    public Map<String, Object> toMap() {
        return new TreeMap<>(values);
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
