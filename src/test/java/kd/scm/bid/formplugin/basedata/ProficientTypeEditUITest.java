/*
 * Checks the proficient-type edit form in the test host. Each test empties the store and seeds the
 * current organization, then stores or builds a type, opens it as a bill and drives the model and
 * toolbar. An enabled type is switched to view status and its save is refused. A disabled type
 * saves, and a new child takes the organization and the parent's enable flag.
 */
package kd.scm.bid.formplugin.basedata;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class ProficientTypeEditUITest {

    private static final String FORM = "bid_proficienttype";

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // The new-type test reads this name back through org.name, so the record must use the id
        // the request context reports.
        record("bos_org", "id", RequestContext.get().getOrgId(), "name", "Head office");
    }

    @Test
    void enabledTypeOpensForViewAndIsNotSaved() {
        DynamicObject type = record(FORM, "name", "Civil", "enable", "1");
        // The form is asked for EDIT, and the assertion shows it switches an enabled type to VIEW.
        FormView form = open(bill(FORM, OperationStatus.EDIT, type.getPkValue()));
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());

        form.getModel().setValue("name", "Changed");
        // The save is still tried so the test can see it refused with a notification while the
        // stored name stays Civil.
        form.clickToolbarItem("bar_save");
        assertEquals("数据已启用，不能编辑。", form.getNotifications().get(0));
        assertEquals("Civil", stored(FORM, type.getPkValue()).getString("name"));
    }

    @Test
    void disabledTypeStaysEditableAndSaves() {
        DynamicObject type = record(FORM, "name", "Civil", "enable", "0");
        FormView form = open(bill(FORM, OperationStatus.EDIT, type.getPkValue()));
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());

        form.getModel().setValue("name", "Changed");
        form.clickToolbarItem("bar_save");
        assertTrue(form.getNotifications().isEmpty());
        assertEquals("Changed", stored(FORM, type.getPkValue()).getString("name"));
    }

    @Test
    void newTypeTakesCurrentOrgAndParentEnableAndSaves() {
        DynamicObject parent = record(FORM, "name", "Civil", "enable", "1");
        BillShowParameter child = bill(FORM, OperationStatus.ADDNEW, null);
        // The parent's primary key goes in as the "parent" custom parameter, and the child's
        // enable value "1" and saved parent name come from it.
        child.setCustomParam("parent", parent.getPkValue());
        FormView form = open(child);
        DynamicObject data = form.getModel().getDataEntity(true);
        assertEquals("Head office", data.getString("org.name"));
        assertEquals("1", data.getString("enable"));

        form.clickToolbarItem("bar_save");
        assertTrue(form.getNotifications().isEmpty());
        assertEquals("Civil", stored(FORM, data.getPkValue()).getString("parent.name"));

        // A new type without a parent still gets the organization, but its enable value stays null
        // instead of taking a default.
        FormView root = open(bill(FORM, OperationStatus.ADDNEW, null));
        assertEquals("Head office", root.getModel().getDataEntity(true).getString("org.name"));
        assertNull(root.getModel().getValue("enable"));
    }
}
