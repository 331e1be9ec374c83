// The host platform's stand-in: the start. It does the host's part once: puts a few expert types into
// the store, opens the expert type form through the root view, acts on it as a user would and prints
// what the form shows and what the store holds.
package kd.bos.host;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        DynamicObject org = record("bos_org", "HQ", "Head office", null);
        org.set("id", RequestContext.get().getOrgId());
        DynamicObject civil = record("bid_proficienttype", "01", "Civil engineering", "1");
        DynamicObject survey = record("bid_proficienttype", "02", "Surveying", "0");
        SaveServiceHelper.save(new DynamicObject[]{org, civil, survey});
        RootView root = new RootView();

        System.out.println("1. The user opens the enabled type '01 Civil engineering' to edit it and clicks Save.");
        BillShowParameter edit = bill(OperationStatus.EDIT);
        edit.setPkId(civil.getPkValue());
        root.showForm(edit);
        FormView form = root.getShownForm();
        System.out.println("   the form opens as: " + form.getFormShowParameter().getStatus());
        form.clickToolbarItem("bar_save");
        System.out.println("   it shows: " + form.getNotifications());

        System.out.println("2. The user adds a type under '01 Civil engineering' and saves it.");
        BillShowParameter add = bill(OperationStatus.ADDNEW);
        add.setCustomParam("parent", civil.getPkValue());
        root.showForm(add);
        form = root.getShownForm();
        System.out.println("   the new type shows org '" + form.getModel().getDataEntity(true).getString("org.name")
                + "' and enable " + form.getModel().getValue("enable"));
        form.getModel().setValue("number", "0101");
        form.getModel().setValue("name", "Bridges");
        form.clickToolbarItem("bar_save");
        System.out.println("   it shows: " + (form.getNotifications().isEmpty() ? "no tip; the type is saved" : form.getNotifications()));

        System.out.println("The store holds these expert types:");
        for (DynamicObject type : BusinessDataServiceHelper.load("bid_proficienttype", "", new QFilter[0])) {
            System.out.println("   " + type.getString("number") + " " + type.getString("name") + ", enable "
                    + type.getString("enable") + ", parent " + type.getString("parent.number") + ", org "
                    + type.getString("org.name"));
        }
    }

    private static BillShowParameter bill(OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bid_proficienttype");
        parameter.setStatus(status);
        return parameter;
    }

    private static DynamicObject record(String entity, String number, String name, String enable) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        obj.set("enable", enable);
        return obj;
    }
}
