package kd.scm.bid.formplugin;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.RootView;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the tests do as the host: records into an empty store, forms opened through the root view.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void emptyStore() {
        Store.clear();
    }

    /** A saved record of the entity, with the given field/value pairs. */
    public static DynamicObject record(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate name and value, and each name is cast to String. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // Saved at once, so later loads, lists and pickers in the test see the record.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new row of the parent's entry (or multi-value field), with the given field/value pairs; saved with the parent. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... fieldsAndValues) {
        // Not saved here. The caller must save the parent after adding rows.
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    /** The current user is granted the permission item of that number (one record a number) on the entity at the org. */
    public static void grant(String permItemNumber, Object org, String entity) {
        List<DynamicObject> items = Store.load("perm_permitem", new QFilter[]{new QFilter("number", "=", permItemNumber)});
        // Reuses the first item with that number, so repeated grants of one number share one item
        // record.
        DynamicObject item = items.isEmpty() ? record("perm_permitem", "number", permItemNumber) : items.get(0);
        record("perm_grant", "user", RequestContext.get().getCurrUserId(), "org", org, "entity", entity, "permitem", item.getPkValue());
    }

    public static DynamicObject stored(String entity, Object pk) {
        return Store.loadSingle(entity, pk);
    }

    public static <V extends FormView> V open(FormShowParameter parameter) {
        // Each open uses a new root view, so an earlier form never becomes the shown form.
        RootView root = new RootView();
        root.showForm(parameter);
        return root.getShownForm();
    }

    public static BillShowParameter bill(String formId, OperationStatus status, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        return parameter;
    }
}
