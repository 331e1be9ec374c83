// Stand-in for the host platform's class: the values chosen in a list's filter controls, by field.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** The values chosen for the field (e.g. "org.id"); empty when none. */
    public List<Object> getFilter(String fieldName) {
        return filters.computeIfAbsent(fieldName, k -> new ArrayList<>());
    }
}
