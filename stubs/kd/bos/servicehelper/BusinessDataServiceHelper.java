// Stand-in for the host platform's class: loads records from the host's store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Whole records: the select list does not narrow them. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // The platform loads only the listed fields and the pk, and reading an unlisted field of
        // its result throws there. Code that reads fields it did not select works here but may
        // fail on the platform.
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** Whole records in the order given (see Store.orderAndCut). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /** Whole records in the order given, the first top of them. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Store.orderAndCut(Store.load(entityName, filters), orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The whole records of these pks that are stored. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return java.util.Arrays.stream(pks).map(pk -> Store.loadSingle(type.getName(), pk))
                .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    /** One whole record by pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.loadSingle(type.getName(), pk);
    }

    /** The stand-in keeps no cache apart from the store. */
    public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
        return Store.loadSingle(type.getName(), pk);
    }

    /** The first record that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The first record that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    /** A new record of the entity; its pk stays 0 until it is saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        obj.set("id", 0L);
        return obj;
    }

    /** Whole records by pk. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> found = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }

    /** Saves the objects as records of the entity; new ones get pks. */
    public static Object[] save(MainEntityType type, Object[] objects) {
        DynamicObject[] records = java.util.Arrays.copyOf(objects, objects.length, DynamicObject[].class);
        Store.save(records);
        return records;
    }

    /** Deletes the records of these pks. */
    public static void delete(MainEntityType type, Object[] pks) {
        Store.delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }
}
