/*
 * Tests the quantity-change repair operations on the projects listed in the form's `bid_entry`
 * rows. `setUp` saves a project whose line has unit "kg". It also saves a decision whose
 * `supfinaldetail` and `supbackdetail` rows under section A have no unit. Finally it opens the
 * form and adds one `bid_entry` row pointing at the project. "set_his" and "cancel_his" set and
 * clear `is_qty_change` on the stored project. "update_unit" copies the form's unit into the
 * project line and both decision detail rows, and "del_unit" clears it again.
 */
package kd.scm.bid.formplugin.repair.bidqty;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidQtyChangeRepairOpTest {

    private DynamicObject project;
    private DynamicObject decision;
    private FormView form;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        project = record("bid_project", "name", "Bridge");
        row(row(project, "bidsection", "sectionname", "A"), "projectentry", "baseunit", record("bd_measureunits", "name", "kg"));
        SaveServiceHelper.save(new DynamicObject[]{project});
        decision = record("bid_decision", "bidproject", project);
        DynamicObject section = row(decision, "bidsection", "sectionname", "A");
        row(section, "supfinaldetail", "lbaseunit", null);
        row(section, "supbackdetail", "baseunit", null);
        SaveServiceHelper.save(new DynamicObject[]{decision});
        form = open(bill("bid_qtychangerepair", OperationStatus.ADDNEW, null));
        // The row is added straight into the form's data entity, so the operations see the project
        // without running a query first.
        row(form.getModel().getDataEntity(), "bid_entry", "bidproject", project);
    }

    @Test
    void setHisFlagsTheChosenProjectsAndCancelHisClearsIt() {
        // A new bill gets a `billno` of eight digits, a dash and six digits.
        assertTrue(form.getModel().getValue("billno").toString().matches("\\d{8}-\\d{6}"));
        form.invokeOperation("set_his");
        assertTrue(stored("bid_project", project.getPkValue()).getBoolean("is_qty_change"));
        form.invokeOperation("cancel_his");
        // Uses `get` and compares with `Boolean.FALSE` rather than using `getBoolean`, so the
        // field must be stored as false; a null value would fail.
        assertEquals(Boolean.FALSE, stored("bid_project", project.getPkValue()).get("is_qty_change"));
    }

    @Test
    void updateUnitWritesTheUnitEverywhereAndDelUnitClearsIt() {
        form.getModel().setValue("unit", record("bd_measureunits", "name", "t").getPkValue());
        form.invokeOperation("update_unit");
        assertEquals("t", unit(stored("bid_project", project.getPkValue()), "projectentry", "baseunit"));
        // The decision keeps its unit in `lbaseunit` on `supfinaldetail` but in `baseunit` on
        // `supbackdetail`, and both must receive "t".
        assertEquals("t", unit(stored("bid_decision", decision.getPkValue()), "supfinaldetail", "lbaseunit"));
        assertEquals("t", unit(stored("bid_decision", decision.getPkValue()), "supbackdetail", "baseunit"));

        form.invokeOperation("del_unit");
        assertNull(unit(stored("bid_project", project.getPkValue()), "projectentry", "baseunit"));
    }

    private static String unit(DynamicObject bill, String detail, String field) {
        // Reads the referenced unit's name through a dotted path. It returns null when the unit
        // field is empty, which is what the "del_unit" check relies on.
        return bill.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection(detail).get(0).getString(field + ".name");
    }
}
