// Stand-in for the host platform's class: the object-relational layer; here only its id generator.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The first record of the entity that passes the filters, as a query row of the fields selected. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    /** A new pk for a record of the entity, from the store's running number. */
    public long genLongId(MainEntityType type) {
        return Store.nextId();
    }
}
