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

    private String property;
    private final String cp;
    private final Object value;
    /** Conditions joined on by and/or, applied left to right. */
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Joins a condition to this filter, which changes in place and is returned. */
    public QFilter and(QFilter other) {
        nested.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nested.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object passes this condition and those joined to it. */
    public boolean test(DynamicObject obj) {
        boolean pass = testOwn(obj);
        for (Object[] join : nested) {
            QFilter other = (QFilter) join[1];
            pass = "and".equals(join[0]) ? pass && (other == null || other.test(obj)) : pass || (other != null && other.test(obj));
        }
        return pass;
    }

    /** A path through an entry or multi-value field passes when any row does. */
    private boolean testOwn(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.split("\\."), 0, found);
        switch (cp) {
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "!=":
                return found.stream().noneMatch(v -> same(v, value));
            case "in":
                return found.stream().anyMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            case "not in":
                return found.stream().noneMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            case "<":
            case "<=":
            case ">":
            case ">=":
                return found.stream().anyMatch(v -> {
                    Integer order = compare(v, value);
                    return order != null && (cp.contains("=") && order == 0 || cp.startsWith("<") && order < 0 || cp.startsWith(">") && order > 0);
                });
            case "like":
                // "%" stands for any text.
                return found.stream().anyMatch(v -> v != null && v.toString().matches(java.util.regex.Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q")));
            default:
                // An operator not listed above, such as "is null", "is not null" or "not like",
                // throws in this stub, whereas the platform's class accepts these as conditions.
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

    /** The order of two values: dates by time, numbers across types, else text; null when either is null. */
    private static Integer compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        return x != null && y != null ? x.compareTo(y) : a.toString().compareTo(b.toString());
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

    /** The conditions joined to this one, in order; with true, also those joined to them. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> nests = new ArrayList<>();
        for (Object[] join : nested) {
            QFilter other = (QFilter) join[1];
            nests.add(new QFilterNest(other));
            if (recursive && other != null) {
                nests.addAll(other.getNests(true));
            }
        }
        return nests;
    }

    /** A condition joined by "and" or "or". */
    public static class QFilterNest {
        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public void __setProperty(String property) {
        this.property = property;
    }
}
