// Stand-in for the host platform's class: gives a list its rows, a page at a time, from the store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    String entityId;
    QFilter[] filters;
    String orderBy;

    public DynamicObjectCollection getData(int offset, int limit) {
        List<DynamicObject> all = Store.orderAndCut(Store.load(entityId, filters), orderBy, -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityId));
        rows.addAll(all.subList(Math.min(offset, all.size()), (int) Math.min((long) offset + limit, all.size())));
        return rows;
    }
}
