// Stand-in for the host platform's class: queries over the host's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Whether a record of that pk is stored. */
    public static boolean exists(String entityName, Object pk) {
        return Store.loadSingle(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    /**
     * Flat rows: one per record, or one per row of the entries the select list reaches into; each row
     * is keyed by the item as written or its alias, a reference giving its pk, a whole number its value. The
     * filters apply to each flat row.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        List<String[]> items = items(selectFields);
        for (DynamicObject record : Store.load(entityName, null)) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            Map<String, DynamicObject> start = new LinkedHashMap<>();
            start.put("", record);
            contexts.add(start);
            for (String[] item : items) {
                contexts = expand(contexts, item[0]);
            }
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    contexts = expand(contexts, filter.getProperty());
                }
            }
            for (Map<String, DynamicObject> context : contexts) {
                if (!Store.passes(view(context), filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
                for (String[] item : items) {
                    Object value = item[0].matches("-?\\d+") ? (Object) Integer.valueOf(item[0]) : value(context, item[0]);
                    row.set(item[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(row);
            }
        }
        return result;
    }

    /** The flat rows in the order given (see Store.orderAndCut), the first top of them. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        result.addAll(Store.orderAndCut(query(entityName, selectFields, filters), orderBys, top));
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The query's rows as a data set, in the order given; all of them. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The query's rows as a data set, in the order given (see Store.orderAndCut) and cut to top (-1: all); its fields are the select list's names. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<Row> result = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBys, top)) {
            result.add(new Row(row.properties()));
        }
        List<String> fields = new ArrayList<>();
        items(selectFields).forEach(item -> fields.add(item[1]));
        return new DataSet(result, fields);
    }

    /** The select list's items: each path as written and its name (its alias, or the path). */
    private static List<String[]> items(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                items.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        return items;
    }

    /** Each context maps an entry path ("" the record) to the row taken; a path into an entry multiplies them. */
    private static List<Map<String, DynamicObject>> expand(List<Map<String, DynamicObject>> contexts, String path) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            String prefix = String.join(".", java.util.Arrays.copyOf(parts, i + 1));
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                if (context.containsKey(prefix)) {
                    next.add(context);
                    continue;
                }
                Object node = node(context, prefix);
                if (!(node instanceof DynamicObjectCollection) || ((DynamicObjectCollection) node).isEmpty()) {
                    next.add(context);
                    continue;
                }
                for (DynamicObject entryRow : (DynamicObjectCollection) node) {
                    Map<String, DynamicObject> copy = new LinkedHashMap<>(context);
                    copy.put(prefix, entryRow);
                    next.add(copy);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** The value at a dotted path, starting from the longest entry path the context has taken. */
    private static Object node(Map<String, DynamicObject> context, String path) {
        String base = "";
        for (String taken : context.keySet()) {
            if (!taken.isEmpty() && (path.equals(taken) || path.startsWith(taken + ".")) && taken.length() > base.length()) {
                base = taken;
            }
        }
        Object node = context.get(base);
        if (path.equals(base)) {
            return node;
        }
        for (String part : (base.isEmpty() ? path : path.substring(base.length() + 1)).split("\\.")) {
            node = node instanceof DynamicObject ? ((DynamicObject) node).get(part) : null;
        }
        return node;
    }

    private static Object value(Map<String, DynamicObject> context, String path) {
        Object value = node(context, path);
        return value instanceof DynamicObjectCollection ? null : value;
    }

    /** The record with each taken entry cut down to the row taken, for the filters. */
    private static DynamicObject view(Map<String, DynamicObject> context) {
        DynamicObject view = shallow(context.get(""));
        Map<String, DynamicObject> copies = new LinkedHashMap<>();
        copies.put("", view);
        context.keySet().stream().filter(k -> !k.isEmpty()).sorted(Comparator.comparingInt(String::length)).forEach(taken -> {
            int dot = taken.lastIndexOf('.');
            String parentPath = "";
            for (String p : copies.keySet()) {
                if (taken.startsWith(p + ".") && p.length() > parentPath.length()) {
                    parentPath = p;
                }
            }
            DynamicObject parent = copies.get(parentPath);
            String key = parentPath.isEmpty() ? taken : taken.substring(parentPath.length() + 1);
            DynamicObject row = shallow(context.get(taken));
            DynamicObjectCollection only = new DynamicObjectCollection(row.getDataEntityType());
            only.add(row);
            if (key.indexOf('.') < 0 || dot < 0) {
                parent.set(key, only);
            }
            copies.put(taken, row);
        });
        return view;
    }

    private static DynamicObject shallow(DynamicObject from) {
        DynamicObject copy = new DynamicObject(from.getDataEntityType());
        copy.properties().putAll(from.properties());
        return copy;
    }

    /** The flat rows in the order given. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }
}
