// Stand-in for the host platform's class: a filter condition, evaluated in memory on loaded data.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Whether the object passes. A path through an entry or multi-value field passes when any row does. */
    public boolean test(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.split("\\."), 0, found);
        switch (cp) {
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "in":
                return found.stream().anyMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            case "not in":
                return found.stream().noneMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static void collect(Object node, String[] path, int i, List<Object> found) {
        if (node instanceof Collection) {
            for (Object row : (Collection<?>) node) {
                collect(row, path, i, found);
            }
        } else if (i == path.length) {
            found.add(node);
        } else if (node instanceof DynamicObject) {
            collect(((DynamicObject) node).get(path[i]), path, i + 1, found);
        } else if (node == null) {
            found.add(null);
        }
    }

    /** Loose equality: a reference as its pk, "1"/"0" against booleans, numbers across types. */
    public static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        String s = v.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }
}
