/*
 * Tests the project cancel bill form. The form is opened in EDIT with a null pk and the project's
 * id as the bidProjectId custom parameter, so it fills a new bill from that project. setUp stores
 * an org, a project at status C on that org, and a bos_coderule for bid_projectcancel with prefix
 * ZF and modifiable false. The tests check the copied defaults and number, the cause check on
 * submit, the refusal when no grant is present, and submitandauti from both the form and the list.
 */
package kd.scm.bid.formplugin.bill.cancel;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.bid.formplugin.TestHost;

class BidProjectCancelTest {


    private DynamicObject org;

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "id", 100000L, "name", "Head office");
        // The new bill copies this project and its org; only the org is asserted by key, and the
        // project is asserted by name.
        project = record("bid_project", "name", "Road", "billstatus", "C", "org", org);
        // With prefix ZF on an empty store, the first generated number is ZF00001, and modifiable
        // false is what leaves the number field disabled.
        record("bos_coderule", "entity", "bid_projectcancel", "prefix", "ZF", "modifiable", false);
    }

    private FormView cancelBill() {
        BillShowParameter parameter = bill("bid_projectcancel", OperationStatus.EDIT, null);
        parameter.setCustomParam("bidProjectId", project.getPkValue());
        return open(parameter);
    }

    @Test
    void cancelBillTakesTheProjectAndANumberAndSubmitsWithACause() {
        // With QXX0009 granted, submit gets past the permission check; the next test shows that
        // without any grant, submit is refused.
        grant("QXX0009", 100000L, "bid_projectcancel");
        FormView form = cancelBill();
        DynamicObject data = form.getModel().getDataEntity(true);
        assertEquals("Road", data.getDynamicObject("bidproject").getString("name"));
        assertEquals(org.getPkValue(), data.getDynamicObject("org").getPkValue());
        assertEquals("ZF00001", data.getString("number"));
        assertFalse(form.isEnabled("number"));

        // The first submit has no cause, so it only raises the notice that the cancel reason is
        // empty; the second submit, after the cause is set, stores the bill at status B.
        form.invokeOperation("submit");
        assertEquals("作废原因不能为空，请填写。", form.getNotifications().get(0));

        form.getModel().setValue("cause", "No bidders");
        form.invokeOperation("submit");
        assertEquals("B", stored("bid_projectcancel", data.getPkValue()).getString("billstatus"));
        // Once submitted, submit is disabled and unsubmit is enabled.
        assertFalse(form.isEnabled("submit"));
        assertTrue(form.isEnabled("unsubmit"));
    }

    @Test
    void submitNeedsThePermissionOnTheCancelBill() {
        FormView form = cancelBill();
        form.getModel().setValue("cause", "No bidders");
        form.invokeOperation("submit");
        // With no grant, submit raises a confirm message saying the user lacks submit permission,
        // and nothing is stored under the form's key.
        assertEquals("该用户没有提交的权限，请联系管理员。", form.getConfirmMessage());
        assertTrue(TestHost.stored("bid_projectcancel", form.getModel().getDataEntity(true).getPkValue()) == null);
    }

    @Test
    void submitAndAuditAuditsANewBillFromTheFormAndASavedOneFromTheList() {
        // The CANEEL-OP grant is what lets submitandauti run in both halves of this test.
        grant("CANEEL-OP", 100000L, "bid_projectcancel");
        FormView form = cancelBill();
        form.getModel().setValue("cause", "No bidders");
        form.invokeOperation("submitandauti");
        // A new bill goes straight to C in one step, and the form's model shows C as well as the
        // store.
        assertEquals("C", stored("bid_projectcancel", form.getModel().getDataEntity(true).getPkValue()).getString("billstatus"));
        assertEquals("C", form.getModel().getValue("billstatus"));

        // A bill stored at A and selected on the list also ends at C after the same operation.
        DynamicObject saved = record("bid_projectcancel", "bidproject", project, "org", org, "number", "ZF2",
                "cause", "No bidders", "billstatus", "A");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_projectcancel");
        parameter.setCustomParam("bidproject", project.getPkValue());
        ListView list = open(parameter);
        list.select(saved.getPkValue());
        list.invokeOperation("submitandauti");
        assertEquals("C", stored("bid_projectcancel", saved.getPkValue()).getString("billstatus"));
    }
}
