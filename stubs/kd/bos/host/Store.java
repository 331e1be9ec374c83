// The host platform's stand-in: its data store, in memory. Entity id -> pk -> record, copied in and out.
// A reference is kept as its entity and pk and read back as a fresh copy of what is stored then.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Pks run above the int range, as the platform's long pks do, so they stay Long through a JSON round trip. */
    private static final AtomicLong NEXT_ID = new AtomicLong(1000000000000L);

    private Store() {
    }

    /** A new id from the running number that pks come from. */
    public static long nextId() {
        return NEXT_ID.incrementAndGet();
    }

    /** Empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** A copy of everything stored, for {@link #restore}. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TABLES.forEach((entity, table) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((pk, stored) -> rows.put(pk, copyStored(stored)));
            copy.put(entity, rows);
        });
        return copy;
    }

    /** Puts the store back as it was when the snapshot was taken. */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    private static DynamicObject copyStored(DynamicObject stored) {
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        stored.properties().forEach((field, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copyStored(row)));
                value = rows;
            }
            copy.set(field, value);
        });
        return copy;
    }

    /**
     * Saves each object under its type's entity: new objects and new rows get Long pks, which are written back
     * to the objects handed in; the fields merge into what is stored.
     */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            assignPk(obj);
            if (obj.get("entitytypeid") == null) {
                obj.set("entitytypeid", entity);
            }
            Map<Object, DynamicObject> table = TABLES.computeIfAbsent(table(entity), k -> new LinkedHashMap<>());
            DynamicObject stored = table.computeIfAbsent(key(obj.getPkValue()), k -> new DynamicObject(obj.getDataEntityType()));
            copyIn(obj, stored);
        }
    }

    /** The records of an entity that pass every filter, as fresh copies. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        JSONObject rowsOf = EntityMetadataCache.getRowsOf(entity);
        if (rowsOf != null) {
            return rowsOf(entity, rowsOf, filters);
        }
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        if (table == null) {
            return result;
        }
        for (DynamicObject stored : table.values()) {
            DynamicObject copy = copyOut(stored, new HashMap<>());
            if (passes(copy, filters)) {
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * The records of an entity declared as the rows of another's entry: each row's fields (renamed as declared),
     * its pk as "entryid" too, and the record holding it under the declared parent field.
     */
    private static List<DynamicObject> rowsOf(String entity, JSONObject rowsOf, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        JSONObject renamed = rowsOf.containsKey("fields") ? rowsOf.getJSONObject("fields") : new JSONObject();
        for (DynamicObject holder : load(rowsOf.getString("entity"), null)) {
            for (DynamicObject row : holder.getDynamicObjectCollection(rowsOf.getString("entry"))) {
                DynamicObject record = new DynamicObject(new DynamicObjectType(entity));
                row.properties().forEach((field, value) -> record.set(renamed.getString(field) == null ? field : renamed.getString(field), value));
                record.set("entryid", row.getPkValue());
                record.set(rowsOf.getString("parent"), holder);
                if (passes(record, filters)) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    /** Whether the object passes every filter (a null filter, or none, passes all). */
    public static boolean passes(DynamicObject obj, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(obj)) {
                return false;
            }
        }
        return true;
    }

    /** Removes the records of an entity that pass every filter; the number removed. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int removed = 0;
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        if (table != null) {
            for (DynamicObject copy : load(entity, filters)) {
                removed += table.remove(key(copy.getPkValue())) == null ? 0 : 1;
            }
        }
        return removed;
    }

    /**
     * The rows ordered by an order-by text ("a desc, b": each field, "desc" reverses; references by pk,
     * nulls first) and cut to the first top rows (top < 0: all).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends DynamicObject> List<T> orderAndCut(List<T> rows, String orderBy, int top) {
        List<T> sorted = new ArrayList<>(rows);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            java.util.Comparator<T> order = (a, b) -> 0;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                java.util.Comparator<T> byField = (a, b) -> {
                    Object x = orderValue(a.get(parts[0]));
                    Object y = orderValue(b.get(parts[0]));
                    if (x == null || y == null) {
                        return x == y ? 0 : x == null ? -1 : 1;
                    }
                    if (x instanceof Number && y instanceof Number) {
                        return new java.math.BigDecimal(x.toString()).compareTo(new java.math.BigDecimal(y.toString()));
                    }
                    return x instanceof Comparable && x.getClass() == y.getClass()
                            ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
                };
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
            }
            sorted.sort(order);
        }
        return top < 0 || sorted.size() <= top ? sorted : new ArrayList<>(sorted.subList(0, top));
    }

    private static Object orderValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A fresh copy of one record, or null. */
    public static synchronized DynamicObject loadSingle(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        DynamicObject stored = table == null ? null : table.get(key(pk));
        return stored == null ? null : copyOut(stored, new HashMap<>());
    }

    private static void assignPk(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", NEXT_ID.incrementAndGet());
        }
    }

    /** Long for numbers and digit strings, the text otherwise. */
    static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk);
        return text.matches("-?\\d{1,18}") ? (Object) Long.parseLong(text) : text;
    }

    /** A reference is kept as its entity and pk, and so is a pk set on a field its type declares a reference. */
    private static void copyIn(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.properties().entrySet()) {
            Object value = e.getValue();
            Object field = from.getDataEntityType().getProperty(e.getKey());
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = new Ref(ref.getDataEntityType().getName(), key(ref.getPkValue()));
            } else if (value instanceof Number && field instanceof BasedataProp) {
                value = new Ref(((BasedataProp) field).getBaseEntityId(), key(value));
            } else if (value instanceof DynamicObjectCollection) {
                value = copyRowsIn((DynamicObjectCollection) value, to.get(e.getKey()));
            }
            to.set(e.getKey(), value);
        }
    }

    private static DynamicObjectCollection copyRowsIn(DynamicObjectCollection rows, Object old) {
        Map<Object, DynamicObject> oldRows = new HashMap<>();
        if (old instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) old) {
                oldRows.put(key(row.getPkValue()), row);
            }
        }
        DynamicObjectCollection stored = new DynamicObjectCollection(rows.getDynamicObjectType());
        for (DynamicObject row : rows) {
            assignPk(row);
            DynamicObject storedRow = oldRows.getOrDefault(key(row.getPkValue()), new DynamicObject(row.getDataEntityType()));
            copyIn(row, storedRow);
            stored.add(storedRow);
        }
        return stored;
    }

    private static DynamicObject copyOut(DynamicObject stored, Map<String, DynamicObject> seen) {
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        seen.put(stored.getDataEntityType().getName() + "#" + key(stored.getPkValue()), copy);
        for (Map.Entry<String, Object> e : stored.properties().entrySet()) {
            Object value = e.getValue();
            if (value instanceof Ref) {
                value = resolve((Ref) value, seen);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copyOut(row, seen));
                }
                value = rows;
            }
            copy.set(e.getKey(), value);
        }
        return copy;
    }

    /** Within one load the same record is one instance; a record that is not stored is its pk alone. */
    private static DynamicObject resolve(Ref ref, Map<String, DynamicObject> seen) {
        DynamicObject done = seen.get(ref.entity + "#" + ref.pk);
        if (done != null) {
            return done;
        }
        Map<Object, DynamicObject> table = TABLES.get(table(ref.entity));
        DynamicObject stored = table == null ? null : table.get(ref.pk);
        if (stored != null) {
            return copyOut(stored, seen);
        }
        DynamicObject bare = new DynamicObject(new DynamicObjectType(ref.entity));
        bare.set("id", ref.pk);
        return bare;
    }

    private static final class Ref {
        private final String entity;
        private final Object pk;

        private Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }
    }

    /** An entity declared with a base in entities.json shares the base's records. */
    private static String table(String entity) {
        return EntityMetadataCache.getBaseEntityId(entity);
    }
}
