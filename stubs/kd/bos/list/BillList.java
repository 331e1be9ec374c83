// Stand-in for the host platform's class: the grid of a list (key "billlistap"); it answers for its list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    /** Plug-ins that narrow an embedded list's rows. */
    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The filters the listeners set on the list's rows. */
    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent event = new SetFilterEvent(this, filters);
        setFilterListeners.forEach(listener -> listener.setFilter(event));
        return filters;
    }

    private IListView list() {
        return (IListView) getView();
    }

    public void refresh() {
        list().refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    /** The entity of the list's bill. */
    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }
}
