/*
 * Tests the form that rolls back the sent win notice or thanks letter of one section of a bid
 * decision. `setUp` empties the store and saves a project named Bridge. It also saves a decision
 * with `billstatus` "C" whose section A and supplier row have both sent flags set, then opens the
 * form as a new bill. The first test picks the project and the section from the combo, sets type
 * "winnotice" and saves, then reads the stored decision and notice back. The second test checks
 * which projects the project picker offers.
 */
package kd.scm.bid.formplugin.repair;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidThlAndWinRollBackRepairTest {

    private DynamicObject project;
    private DynamicObject decision;
    private DynamicObject section;
    private FormView form;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        project = record("bid_project", "name", "Bridge");
        decision = record("bid_decision", "bidproject", project, "billstatus", "C");
        // Both section flags start true, so the test can show that only the flag of the chosen
        // type is cleared.
        section = row(decision, "bidsection", "sectionname", "A", "issendwinnotice", true, "issendthanksletter", true);
        row(section, "supplierentry", "sendnoticeflag", true, "sendthanksletterflag", true);
        SaveServiceHelper.save(new DynamicObject[]{decision});
        form = open(bill("bid_thlandwinrollback", OperationStatus.ADDNEW, null));
    }

    @Test
    void savingRollsTheWinNoticeOfTheChosenSectionBack() {
        // The notice is linked to the section through its pk in `decisionsectionid`, and saving
        // must move `issuestatus` from ISSUED to UNISSUE.
        DynamicObject notice = record("bid_winnotice", "bidproject", project, "decisionsectionid", section.getPkValue(), "issuestatus", "ISSUED");
        form.getModel().setValue("bidproject", project.getPkValue());
        // Setting `bidproject` fills the `bidsection` combo from that project's decision, and item
        // 0 is section A.
        ComboItem item = ((ComboEdit) form.getControl("bidsection")).getComboItems().get(0);
        assertEquals("A", item.getCaption().getLocaleValue());

        form.getModel().setValue("bidsection", item.getValue());
        form.getModel().setValue("type", "winnotice");
        form.invokeOperation("save");

        DynamicObject rolledBack = stored("bid_decision", decision.getPkValue()).getDynamicObjectCollection("bidsection").get(0);
        assertFalse(rolledBack.getBoolean("issendwinnotice"));
        // The thanks-letter flag stays true because the type was "winnotice", while the section's
        // notice flag and the supplier row's `sendnoticeflag` are cleared.
        assertTrue(rolledBack.getBoolean("issendthanksletter"));
        assertFalse(rolledBack.getDynamicObjectCollection("supplierentry").get(0).getBoolean("sendnoticeflag"));
        assertEquals("UNISSUE", stored("bid_winnotice", notice.getPkValue()).getString("issuestatus"));
    }

    @Test
    void projectPickerOffersOnlyProjectsWithAnAuditedDecision() {
        // Road's decision has `billstatus` "B", so the picker leaves it out and Bridge, whose
        // decision has "C", is the single row.
        record("bid_decision", "bidproject", record("bid_project", "name", "Road"), "billstatus", "B");
        assertEquals(1, form.openF7("bidproject").getRows().size());
        assertEquals("Bridge", form.openF7("bidproject").getRows().get(0).getString("name"));
    }
}
