// Stand-in for the host platform's class: gives a list its rows, a page at a time, from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    String entityId;
    QFilter[] filters;
    String orderBy;
    /** The entry the list shows a row for each row of (its filters then hold per row), or null. */
    String selectEntity;

    public DynamicObjectCollection getData(int offset, int limit) {
        List<DynamicObject> all = Store.orderAndCut(selectEntity == null ? Store.load(entityId, filters) : entryRows(), orderBy, -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityId));
        rows.addAll(all.subList(Math.min(offset, all.size()), (int) Math.min((long) offset + limit, all.size())));
        return rows;
    }

    /**
     * One row per row of the selected entry (of the header or of an entry's rows): the record with the
     * path to that one row in place of its entries, so "bidsection.supplierentry.supplier" names that row's.
     */
    private List<DynamicObject> entryRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : Store.load(entityId, null)) {
            for (DynamicObject row : flatten(record, record, new ArrayList<>())) {
                if (Store.passes(row, filters)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private List<DynamicObject> flatten(DynamicObject record, DynamicObject node, List<String> path) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> property : new ArrayList<>(node.properties().entrySet())) {
            if (!(property.getValue() instanceof DynamicObjectCollection) || path.size() > 1) {
                continue;
            }
            for (DynamicObject entryRow : (DynamicObjectCollection) property.getValue()) {
                List<String> rowPath = new ArrayList<>(path);
                rowPath.add(property.getKey());
                if (property.getKey().equalsIgnoreCase(selectEntity)) {
                    rows.add(withPath(record, rowPath, entryRow));
                } else {
                    rows.addAll(flatten(record, entryRow, rowPath));
                }
            }
        }
        return rows;
    }

    /** A copy of the record whose entry on the path holds just the row (an entry of an entry: its parent row with it). */
    private static DynamicObject withPath(DynamicObject record, List<String> path, DynamicObject row) {
        DynamicObject flat = new DynamicObject(record.getDataEntityType());
        flat.properties().putAll(record.properties());
        if (path.size() == 1) {
            flat.set(path.get(0), row);
            return flat;
        }
        DynamicObject parentRow = null;
        for (DynamicObject candidate : record.getDynamicObjectCollection(path.get(0))) {
            if (candidate.getDynamicObjectCollection(path.get(1)).contains(row)) {
                parentRow = new DynamicObject(candidate.getDataEntityType());
                parentRow.properties().putAll(candidate.properties());
                parentRow.set(path.get(1), row);
            }
        }
        flat.set(path.get(0), parentRow);
        return flat;
    }
}
