// Stand-in for the host platform's class: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.IListView;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.ControlFilters;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** The values chosen in the list's filter controls. */
    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    /** The rows the user selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** A filter-panel column is about to offer its values; the source is the column. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }
}
