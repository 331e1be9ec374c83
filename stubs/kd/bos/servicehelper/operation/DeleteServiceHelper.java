// Stand-in for the host platform's class: deletes records from the host's store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** The records of the entity that pass every filter; the number deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    /** The records of the entity with the given pks. */
    public static void delete(MainEntityType type, Object[] pks) {
        Store.delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }
}
