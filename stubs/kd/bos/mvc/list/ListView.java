// The host platform's stand-in: a shown list. Its rows come from the store through its plug-ins'
// filters and data provider, read afresh each time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final ControlFilters controlFilters = new ControlFilters();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;
    private final BillList billList = new BillList();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /** What the user chose in the list's filter controls; the caller sets values as the user would. */
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected String registryKey() {
        return getEntityId() + (((ListShowParameter) parameter).isLookUp() ? ".f7" : ".list");
    }

    /**
     * A list has no data of its own: its rows are read when asked for. Its columns (the entity's
     * fields) and filter panel are built, then the bind events run.
     */
    @Override
    protected void openData(EventObject e) {
        List<IListColumn> columns = new ArrayList<>();
        List<FilterColumn> filterColumns = new ArrayList<>();
        for (String field : EntityMetadataCache.getDataEntityType(getEntityId()).getFields().keySet()) {
            columns.add(new ListColumn(field));
            filterColumns.add(new FilterColumn(field));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, filterColumns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(columnArgs);
                ((AbstractListPlugin) p).filterContainerInit(filterArgs);
            }
        });
        listColumns = columns;
        openListData(e);
    }

    private List<IListColumn> listColumns = new ArrayList<>();

    /** The list's columns, as its plug-ins left them. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The rows the list shows: the list's preset filter, setFilter, beforeCreateListDataProvider, then the provider's page. */
    public DynamicObjectCollection getRows() {
        ListFilterParameter listFilter = ((ListShowParameter) parameter).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(listFilter.getQFilters());
        if (listFilter.getFilter() != null) {
            filters.add(listFilter.getFilter());
        }
        filters.addAll(EntityMetadataCache.getListFilters(getEntityId()));
        SetFilterEvent setFilter = new SetFilterEvent(getControl("billlistap"), filters);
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
        provider.orderBy = setFilter.getOrderBy();
        provider.selectEntity = listFilter.getSelectEntity();
        return provider.getData(0, Integer.MAX_VALUE);
    }

    /**
     * The user opens a column of the filter panel (a dotted field path ending in a reference's field): the
     * column is bound to that reference's base data, the plug-ins' filterColumnSetFilter run, and the base
     * data records that pass are what the column offers.
     */
    public List<DynamicObject> getFilterColumnItems(String fieldName) {
        kd.bos.entity.MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        String[] path = fieldName.split("\\.");
        kd.bos.entity.MainEntityType base = null;
        for (int i = 0; i < path.length - 1 && type != null; i++) {
            Object field = type.findField(path[i]);
            base = field instanceof kd.bos.entity.property.BasedataProp
                    ? EntityMetadataCache.getDataEntityType(((kd.bos.entity.property.BasedataProp) field).getBaseEntityId()) : null;
            type = base;
        }
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent event = new SetFilterEvent(new kd.bos.filter.CommonFilterColumn(fieldName, base), filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterColumnSetFilter(event);
            }
        });
        return base == null ? new ArrayList<>() : Store.load(base.getName(), filters.toArray(new QFilter[0]));
    }

    /** The grid of the list answers for it. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if ("billlistap".equalsIgnoreCase(key)) {
            billList.setKey("billlistap");
            billList.setView(this);
            return (T) billList;
        }
        return super.getControl(key);
    }

    /** In a picker, the user selects these rows and confirms: they go back to the opener and the list closes. */
    public void pick(Object... pks) {
        select(pks);
        returnDataToParent(getSelectedRows());
        close();
    }

    /** The user selects these rows (by pk); the first is the current row. */
    public void select(Object... pks) {
        selectedRows.clear();
        storedWhenSelected.clear();
        for (Object pk : pks) {
            selectedRows.add(selectedRow(pk));
            if (Store.loadSingle(getEntityId(), pk) != null) {
                storedWhenSelected.add(pk);
            }
        }
    }

    /** The selected rows' pks that had a record: a row whose record is deleted since leaves the list and the selection. */
    private final Set<Object> storedWhenSelected = new HashSet<>();

    /** A row as the list shows it: the record's pk, number, status and main org. */
    private ListSelectedRow selectedRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        DynamicObject record = Store.loadSingle(getEntityId(), pk);
        if (record != null) {
            row.setBillNo(record.getString("billno"));
            row.setBillStatus(record.getString("billstatus"));
            row.setName(record.getString("name"));
            row.setMainOrgId(record.get("org") == null ? 0L : Long.parseLong(record.getString("org")));
        }
        row.setFormID(getEntityId());
        return row;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (ListSelectedRow row : selectedRows) {
            if (!storedWhenSelected.contains(row.getPrimaryKeyValue())
                    || Store.loadSingle(getEntityId(), row.getPrimaryKeyValue()) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    public void refresh() {
        // This stub only counts the call and reloads nothing, unlike the platform's list, which
        // reloads its rows; here getRows reads the store afresh anyway.
        refreshCount++;
    }

    /** How often the list was refreshed. */
    public int getRefreshCount() {
        return refreshCount;
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    /** The main orgs chosen in the list's org filter ("org.id"). */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (Object id : controlFilters.getFilter("org.id")) {
            ids.add(Long.valueOf(id.toString()));
        }
        return ids;
    }

    /**
     * The user clicks a hyperlink field on a row: the row becomes current, the plug-ins get
     * billListHyperLinkClick, and unless one cancels, the bill opens (read-only when a plug-in set the list's
     * status to VIEW).
     */
    public void clickHyperLink(String fieldName, Object pk) {
        select(pk);
        BillList list = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, fieldName, new ListSelectedRow(pk)));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            showBill(pk, parameter.getStatus() == OperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
        }
    }

    /** The list opens one of its bills (a new one for a null pk): beforeShowBill, then the bill; its closing calls billClosedCallBack. */
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getEntityId());
        bill.setPkId(pk);
        bill.setStatus(status);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(event);
            }
        });
        showForm(bill);
        billsShown.add(getShownForm());
    }

    private final List<FormView> billsShown = new ArrayList<>();

    @Override
    protected void childClosed(FormView child) {
        super.childClosed(child);
        if (billsShown.remove(child)) {
            BillClosedCallBackEvent event = new BillClosedCallBackEvent(this);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billClosedCallBack(event);
                }
            });
        }
    }

    /**
     * An operation on a list acts on the selected rows in the store: delete, or the entity's operation plug-ins
     * on the stored bills, then the bill status it writes; new opens a new bill, modify the current row's, view
     * the current row's read-only.
     */
    @Override
    protected boolean doOperation(String operateKey, OperateOption option) {
        if ("new".equals(operateKey) || ("modify".equals(operateKey) || "view".equals(operateKey)) && getCurrentSelectedRowInfo() != null) {
            showBill("new".equals(operateKey) ? null : getCurrentSelectedRowInfo().getPrimaryKeyValue(),
                    "new".equals(operateKey) ? OperationStatus.ADDNEW : "view".equals(operateKey) ? OperationStatus.VIEW : OperationStatus.EDIT);
            return true;
        }
        if ("delete".equals(operateKey)) {
            // Delete removes the stored records directly, so the entity's operation plug-ins never
            // run for it, unlike the platform's delete operation, which runs them.
            for (ListSelectedRow row : selectedRows) {
                Store.delete(getEntityId(), new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
            }
            return true;
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            bills.add(Store.loadSingle(getEntityId(), row.getPrimaryKeyValue()));
        }
        runOperationPlugIns(operateKey, option, bills.toArray(new DynamicObject[0]));
        String status = EntityMetadataCache.getOperationStatus(getEntityId(), operateKey);
        for (DynamicObject bill : status == null ? new ArrayList<DynamicObject>() : bills) {
            bill.set(EntityMetadataCache.getStatusField(getEntityId()), status);
            Store.save(new DynamicObject[]{bill});
        }
        return true;
    }
}
