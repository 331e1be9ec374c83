// Stand-in for the host platform's class: JSON text of an object and back.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    /** A data entity is written by its fields (see fields). */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(fields(obj));
    }

    /**
     * The value with each data entity in it as a map of its fields: a reference as the fields of its record, an
     * entry as a list of its rows. A decimal stays a decimal: a whole one is written with a fraction, so that it
     * is read back as one.
     */
    public static Object fields(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).properties().forEach((k, v) -> map.put(k, fields(v)));
            return map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), fields(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(fields(v)));
            return list;
        }
        return value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0 ? ((BigDecimal) value).setScale(1) : value;
    }

    /**
     * The object of the JSON text as the host hands it back: objects as LinkedHashMaps in their order, arrays as
     * lists (or a set when a Set is asked for), whole numbers as Longs and decimals as BigDecimals.
     */
    public static <T> T fromJsonString(String json, Class<T> type) {
        Object value = plain(JSON.parse(json, com.alibaba.fastjson.parser.Feature.OrderedField));
        if (Set.class.isAssignableFrom(type) && value instanceof Collection) {
            value = new LinkedHashSet<>((Collection<?>) value);
        }
        return type.cast(value);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
