// The host platform's stand-in: a shown form. It opens forms as the platform does (registry, plug-ins,
// open events in order), lets its caller act as a user (toolbar clicks, pickers, confirms) and keeps
// what the form shows readable (visibility, notifications, forms opened, data returned).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Forms;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {

    /** Toolbar items that run the operation of the same name after "bar_". */
    private static final List<String> BAR_OPERATIONS = Arrays.asList("save", "submit");

    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormView parent;
    private final MainEntityType type;
    private DataModel model;
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private String confirmMessage;
    private Object returnData;
    private boolean closed;
    private String pickerOf;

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
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        if (parameter.getServiceAppId() == null) {
            parameter.setServiceAppId(parameter.getFormId().split("_")[0]);
        }
        FormView view = parameter instanceof ListShowParameter
                ? new ListView((ListShowParameter) parameter, parent) : new FormView(parameter, parent);
        for (String className : Forms.plugins(view.registryKey())) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
        view.open();
        return view;
    }

    protected String registryKey() {
        return parameter.getFormId();
    }

    /** registerListener, preOpenForm, then the data. */
    private void open() {
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        openData(e);
    }

    /** The data loaded by pk, or new with afterCreateNewData; then the bind events. */
    protected void openData(EventObject e) {
        model = new DataModel(this, type);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null || !model.load(pk)) {
            model.createNewData(parameter.getCustomParams());
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    void propertyChanged(IDataEntityProperty property, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(this, property, new ChangeData[]{new ChangeData(oldValue, newValue)});
        fire(p -> p.propertyChanged(args));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    /** An entry's key gives its grid, a reference field its editor; anything else a plain control. */
    private Control newControl(String key) {
        if (type.getAllEntities().containsKey(key)) {
            return new EntryGrid();
        }
        return type.findField(key) instanceof BasedataProp ? new BasedataEdit() : new Control();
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

    /** The stand-in shows the model as it is: nothing to refresh. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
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
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** A picker's first chosen row fills its field; the close callback gets what the child returned. */
    private void childClosed(FormView child) {
        if (child.pickerOf != null && child.returnData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) child.returnData).isEmpty()) {
            model.setValue(child.pickerOf, ((ListSelectedRowCollection) child.returnData).get(0).getPrimaryKeyValue());
        }
        CloseCallBack callBack = child.parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), child.returnData));
        }
    }

    /** beforeDoOperation, then save and submit act on the store. */
    @Override
    public void invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        fire(p -> p.beforeDoOperation(args));
        if ("save".equals(operateKey)) {
            model.save("A");
        } else if ("submit".equals(operateKey)) {
            model.save("B");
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

    /** The user opens a reference field's picker: beforeF7Select, then the list of what it offers. */
    public ListView openF7(String fieldKey) {
        BasedataProp field = (BasedataProp) type.findField(fieldKey);
        ListShowParameter picker = ShowFormHelper.createShowListForm(field.getBaseEntityId(), true);
        BasedataEdit edit = getControl(fieldKey);
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, field, picker));
        FormView list = open(picker, this);
        list.pickerOf = fieldKey;
        shownForms.add(list);
        return (ListView) list;
    }
}
