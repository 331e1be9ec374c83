// Stand-in for the host platform's class: loads records from the host's store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Whole records: the select list does not narrow them. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** A new record of the entity; its pk stays 0 until it is saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        obj.set("id", 0L);
        return obj;
    }
}
