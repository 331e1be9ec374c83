// The host platform's stand-in: a shown list. Its rows come from the store through its plug-ins'
// filters and data provider, read afresh each time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected String registryKey() {
        return getEntityId() + ".list";
    }

    /** A list has no data of its own: its rows are read when asked for. */
    @Override
    protected void openData(EventObject e) {
    }

    /** The rows the list shows: setFilter, beforeCreateListDataProvider, then the provider's page. */
    public DynamicObjectCollection getRows() {
        ListFilterParameter listFilter = ((ListShowParameter) parameter).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(listFilter.getQFilters());
        if (listFilter.getFilter() != null) {
            filters.add(listFilter.getFilter());
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, new ListDataProvider());
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(setFilter);
            }
        });
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        ListDataProvider provider = args.getListDataProvider();
        provider.entityId = getEntityId();
        provider.filters = filters.toArray(new QFilter[0]);
        return provider.getData(0, Integer.MAX_VALUE);
    }
}
