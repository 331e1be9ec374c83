// Stand-in for the host platform's class: JSON text of an object and back.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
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
