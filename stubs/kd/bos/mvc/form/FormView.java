// The host platform's stand-in: a shown form. It opens forms as the platform does (registry, plug-ins,
// open events in order), lets its caller act as a user (toolbar clicks, pickers, confirms) and keeps
// what the form shows readable (visibility, notifications, forms opened, data returned).
package kd.bos.mvc.form;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

public class FormView implements IFormView {

    /** Toolbar items that run the operation of the same name after "bar_". */
    private static final List<String> BAR_OPERATIONS = Arrays.asList("save", "submit");
    /** The entry operations, done on the form alone: their afterDoOperation gets no operation result. */
    private static final List<String> ENTRY_OPERATIONS = Arrays.asList("newentry", "deleteentry");
    /** The operations that change a bill's status alone: the form keeps its data. */
    private static final List<String> STATUS_OPERATIONS = Arrays.asList("unsubmit", "unaudit", "docancel");

    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormView parent;
    private final MainEntityType type;
    private DataModel model;
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> notifications = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> enabled = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final String pageId = Long.toString(Store.nextId());
    private final Map<String, String> pageCacheValues = new TreeMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCacheValues.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                pageCacheValues.remove(key);
            } else {
                pageCacheValues.put(key, value);
            }
        }
    };
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private String confirmMessage;
    private Object returnData;
    private boolean closed;
    private String pickerOf;
    private int pickerRow;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.type = EntityMetadataCache.getDataEntityType(getEntityId());
    }

    /**
     * Opens a form the way the platform does: custom params pass a JSON round trip, the app defaults to
     * the form id's prefix, the registered plug-ins are created and the open events run.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        // A data entity is written by its fields, a decimal stays a decimal (see SerializationUtils.fields).
        // A date stays a date: it is written as {"$date": its time} and read back as a Date.
        parameter.setCustomParams(restoreDates(JSON.parseObject(JSON.toJSONString(SerializationUtils.fields(parameter.getCustomParams()), (ValueFilter) (object, name, value) ->
                value instanceof java.util.Date ? java.util.Collections.singletonMap("$date", ((java.util.Date) value).getTime()) : value))));
        if (parameter.getServiceAppId() == null) {
            String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                    : parameter.getFormId();
            parameter.setServiceAppId(formId.split("_")[0]);
        }
        if (parent != null && parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : parameter instanceof BillShowParameter ? new BillView(parameter, parent)
                : parameter instanceof ReportShowParameter ? new ReportView((ReportShowParameter) parameter, parent)
                : new FormView(parameter, parent);
        parameter.setPageId(view.getPageId());
        for (AbstractFormPlugin plugin : Forms.<AbstractFormPlugin>plugins(view.registryKey())) {
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        view.open();
        return view;
    }

    /** The dates written as {"$date": time}, back as Dates, in maps and lists at any depth. */
    @SuppressWarnings("unchecked")
    private static <T> T restoreDates(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.size() == 1 && map.get("$date") instanceof Number) {
                return (T) new java.util.Date(((Number) map.get("$date")).longValue());
            }
            map.replaceAll((k, v) -> restoreDates(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(FormView::restoreDates);
        }
        return value;
    }

    protected String registryKey() {
        return parameter.getFormId();
    }

    /** registerListener, preOpenForm, then the data. */
    private void open() {
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        openData(e);
    }

    /** A list's page: a model of its own with no record, then the bind events. */
    protected void openListData(EventObject e) {
        model = new DataModel(this, type);
        model.createNewData(new HashMap<>());
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** The data loaded by pk, or new with afterCreateNewData; then the bind events. */
    protected void openData(EventObject e) {
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type);
        fire(p -> p.getEntityType(typeArgs));
        model = new DataModel(this, typeArgs.getNewEntityType() == null ? type : typeArgs.getNewEntityType());
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null || !model.load(pk)) {
            model.createNewData(parameter.getCustomParams());
            fire(p -> p.afterCreateNewData(e));
        } else {
            fire(p -> p.afterLoadData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    /** A change at a row of an entry (0 for a header field), with the data that row (or the header) holds. */
    void propertyChanged(IDataEntityProperty property, Object oldValue, Object newValue, int row, DynamicObject rowData) {
        PropertyChangedArgs args = new PropertyChangedArgs(this, property, new ChangeData[]{new ChangeData(oldValue, newValue, row, rowData)});
        fire(p -> p.propertyChanged(args));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            OnGetControlArgs args = new OnGetControlArgs(this, k);
            fire(p -> p.onGetControl(args));
            Control control = args.getControl() != null ? args.getControl() : newControl(k);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    /**
     * A control the form's metadata declares is of its class; an entry's key gives its grid, a reference
     * field its editor; anything else a plain control.
     */
    protected Control newControl(String key) {
        String declared = EntityMetadataCache.getControlType(getEntityId(), key);
        if (declared != null) {
            return (Control) Forms.newInstance(declared);
        }
        if (type.getAllEntities().containsKey(key)) {
            return new EntryGrid();
        }
        IDataEntityProperty field = findField(key);
        return field instanceof BasedataProp || field instanceof MulBasedataProp ? new BasedataEdit() : new Control();
    }

    /** A field of the header or of an entry, or null. */
    private IDataEntityProperty findField(String key) {
        IDataEntityProperty field = type.findField(key);
        for (EntityType entry : type.getAllEntities().values()) {
            field = field == null ? entry.findField(key) : field;
        }
        return field;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add(message);
    }

    /** A field tip shows as a notification too. */
    @Override
    public void showFieldTip(FieldTip fieldTip) {
        notifications.add(fieldTip.getContent());
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** The stand-in keeps an opened url with the downloads offered. */
    @Override
    public void openUrl(String url) {
        downloads.add(url);
    }

    /** The urls offered for download, in order. */
    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, enable);
        }
    }

    /** Whether an entry's field is enabled on that row. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    @Override
    public IFormView getView(String pageId) {
        // Only forms this one opened are found here, while the platform finds any page of the
        // session by its id.
        for (FormView shown : shownForms) {
            if (shown.getPageId().equals(pageId)) {
                return shown;
            }
        }
        return null;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        // Title, options and types are ignored here, so answerConfirm takes any result. The
        // platform shows the title and offers the buttons the types name.
        confirm = listener;
        confirmMessage = message;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** The user answers the confirm on show. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        confirmMessage = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(open(parameter, this));
    }

    /** The forms this one opened, in order. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The form this one opened last, or null. */
    @SuppressWarnings("unchecked")
    public <V extends FormView> V getShownForm() {
        return shownForms.isEmpty() ? null : (V) shownForms.get(shownForms.size() - 1);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    /** The control metadata the plug-ins made at run time, as the client got it. */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * A picker's first chosen row fills its field, every chosen row a multi-select one; the close callback gets
     * what the child returned.
     */
    protected void childClosed(FormView child) {
        if (child.pickerOf != null && child.returnData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) child.returnData).isEmpty()) {
            ListSelectedRowCollection chosen = (ListSelectedRowCollection) child.returnData;
            model.setValue(child.pickerOf, findField(child.pickerOf) instanceof MulBasedataProp
                    ? chosen.stream().map(r -> r.getPrimaryKeyValue()).toArray() : chosen.get(0).getPrimaryKeyValue(), child.pickerRow);
            BasedataEdit edit = getControl(child.pickerOf);
            edit.fireAfterF7Select(new AfterF7SelectEvent(edit, child.pickerRow));
        }
        CloseCallBack callBack = child.parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), child.returnData));
        }
    }

    /**
     * beforeDoOperation (a cancel or a business error stops it, the error shown), the operation with the
     * entity's operation plug-ins inside it (a business error there fails it), then afterDoOperation.
     */
    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        operate.setEntityId(getEntityId());
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        if (this instanceof IListView) {
            args.setListSelectedData(((IListView) this).getSelectedRows());
        }
        try {
            fire(p -> p.beforeDoOperation(args));
        } catch (KDBizException e) {
            notifications.add(e.getMessage());
            return;
        }
        if (args.isCancel()) {
            return;
        }
        boolean success;
        try {
            success = doOperation(operateKey, option);
        } catch (KDBizException e) {
            notifications.add(e.getMessage());
            success = false;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(args.getSource(), operateKey,
                ENTRY_OPERATIONS.contains(operateKey) ? null : new OperationResult(success));
        fire(p -> p.afterDoOperation(after));
    }

    /**
     * The operation on the form's data: the entity's operation plug-ins run, then save, submit, audit and
     * submit-and-audit write the bill with the status the operation leaves it in (a new bill's form is then in
     * edit), unsubmit, unaudit and cancel that status alone. Refresh reads the bill again from the store and
     * binds it.
     */
    protected boolean doOperation(String operateKey, OperateOption option) {
        if (model == null) {
            return true;
        }
        if ("refresh".equals(operateKey)) {
            if (model.load(model.getDataEntity().getPkValue())) {
                EventObject e = new EventObject(this);
                fire(p -> p.beforeBindData(e));
                fire(p -> p.afterBindData(e));
            }
            return true;
        }
        runOperationPlugIns(operateKey, option, new DynamicObject[]{model.getDataEntity()});
        String status = EntityMetadataCache.getOperationStatus(getEntityId(), operateKey);
        if (status != null && STATUS_OPERATIONS.contains(operateKey)) {
            model.getDataEntity().set(EntityMetadataCache.getStatusField(getEntityId()), status);
            writeStatus(getEntityId(), model.getDataEntity().getPkValue(), status);
        } else if (status != null) {
            model.save(status);
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                setStatus(OperationStatus.EDIT);
            }
        }
        return true;
    }

    /** The plug-ins registered under "<entity>.op", handed the operation's option, begin its transaction on the bills. */
    protected void runOperationPlugIns(String operateKey, OperateOption option, DynamicObject[] bills) {
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, bills);
        for (AbstractOperationServicePlugIn plugin : Forms.<AbstractOperationServicePlugIn>plugins(getEntityId() + ".op")) {
            plugin.setOption(option);
            plugin.beginOperationTransaction(begin);
        }
    }

    /** The stored bill's status field alone is written. */
    private static void writeStatus(String entityId, Object pk, String status) {
        DynamicObject bill = Store.loadSingle(entityId, pk);
        bill.set(EntityMetadataCache.getStatusField(entityId), status);
        Store.save(new DynamicObject[]{bill});
    }

    /** The user deletes rows of an entry: beforeDeleteRow (a cancel keeps them), then the rows go, last first. */
    public void deleteEntryRows(String entryKey, int... rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(this, entryKey, rows);
        fire(p -> p.beforeDeleteRow(args));
        if (args.isCancel()) {
            return;
        }
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            model.deleteEntryRow(entryKey, sorted[i]);
        }
    }

    /** The user clicks a toolbar item: beforeItemClick, itemClick, then its operation. */
    public void clickToolbarItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey);
        fire(p -> p.itemClick(click));
        String operateKey = itemKey.replaceFirst("^bar_", "");
        if (itemKey.startsWith("bar_") && BAR_OPERATIONS.contains(operateKey)) {
            invokeOperation(operateKey);
        }
    }

    /** The user opens a reference field's picker: beforeF7Select (a cancel opens nothing: null), then the list of what it offers. */
    public ListView openF7(String fieldKey) {
        return openF7(fieldKey, 0);
    }

    /** The picker of an entry's reference field at a row; the choice fills that row, then afterF7Select. */
    public ListView openF7(String fieldKey, int row) {
        IDataEntityProperty found = findField(fieldKey);
        BasedataProp field = (BasedataProp) (found instanceof MulBasedataProp ? ((MulBasedataProp) found).getRefBaseProp() : found);
        ListShowParameter picker = ShowFormHelper.createShowListForm(field.getBaseEntityId(), true);
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, found, picker, row);
        edit.fireBeforeF7Select(before);
        if (before.isCancel()) {
            return null;
        }
        picker.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
        FormView list = open(picker, this);
        list.pickerOf = fieldKey;
        list.pickerRow = row;
        shownForms.add(list);
        return (ListView) list;
    }

    /** The form's status (new, edit, view) changes. */
    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** The stand-in draws no controls: nothing to change in their look. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** The chart engine asks the form's data provider for what the chart's data is made of. */
    public QingMeta getQingMeta() {
        return qingDataProvider().getMeta(getPageId());
    }

    /** The chart engine asks the form's data provider for rows, from startRow, at most limit. */
    public QingData getQingData(int startRow, int limit) {
        return qingDataProvider().getData(getPageId(), startRow, limit);
    }

    private IQingDataProvider qingDataProvider() {
        return (IQingDataProvider) plugins.stream().filter(p -> p instanceof IQingDataProvider).findFirst()
                .orElseThrow(() -> new IllegalStateException("no chart data provider on " + getEntityId()));
    }
}
