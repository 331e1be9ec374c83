/*
 * Tests the invitation rollback form. On save, it resets or removes chosen suppliers in a stored
 * supplier invitation, depending on whether the project's bid mode is an open tender. setUp saves
 * an invitation with Acme and Other confirmed and recommended in section A, and Enrolled in the
 * enrollment section A. Stranger is stored but appears on no bill. chooseAcme opens a new rollback
 * bill and selects the project, section A and Acme, leaving the test to set the bid mode before
 * saving.
 */
package kd.scm.bid.formplugin.repair;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidInviteRollBackRepairTest {

    private DynamicObject acme;
    private DynamicObject other;
    private DynamicObject enrolled;
    private DynamicObject project;
    private DynamicObject invitation;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        acme = record("bd_supplier", "name", "Acme");
        other = record("bd_supplier", "name", "Other");
        enrolled = record("bd_supplier", "name", "Enrolled");
        // Stranger exists only in the store. The picker test expects it to be absent.
        record("bd_supplier", "name", "Stranger");
        project = record("bid_project", "name", "Bridge");
        invitation = record("bid_supplierinvitation", "bidproject", project, "billstatus", "A");
        DynamicObject section = row(invitation, "bidsection", "sectionname", "A");
        row(section, "supplierentry", "supplier", acme, "invitationstatus", "CONFIRM", "isrecommend", true);
        row(section, "supplierentry", "supplier", other, "invitationstatus", "CONFIRM", "isrecommend", true);
        row(row(invitation, "bidenrollsection", "entrysectionname", "A"), "supplierenrollentry", "enrollsupplier", enrolled);
        SaveServiceHelper.save(new DynamicObject[]{invitation});
    }

    @Test
    void savingResetsTheChosenSuppliersInvitation() {
        // A bid mode that is not an open tender makes the rollback reset the chosen supplier
        // instead of removing it.
        project.set("bidmode", record("bid_bidmode", "opentenderflag", false));
        SaveServiceHelper.save(new DynamicObject[]{project});
        // A released invitation on the same project also lists Acme as confirmed by a named
        // person. Its row is expected to be reset too.
        DynamicObject released = record("bid_invitation", "bidproject", project, "releasestatus", "P");
        row(released, "supplierentry", "supplier", acme, "invitationstatus", "CONFIRM", "confirmman", "Ann");
        SaveServiceHelper.save(new DynamicObject[]{released});

        FormView form = chooseAcme();
        form.invokeOperation("save");

        DynamicObjectCollection rows = stored("bid_supplierinvitation", invitation.getPkValue()).getDynamicObjectCollection("bidsection")
                .get(0).getDynamicObjectCollection("supplierentry");
        assertEquals("UNCONFIRM", rows.get(0).getString("invitationstatus"));
        assertFalse(rows.get(0).getBoolean("isrecommend"));
        // Other was not chosen, so it keeps its confirmed status.
        assertEquals("CONFIRM", rows.get(1).getString("invitationstatus"));
        DynamicObject confirmed = stored("bid_invitation", released.getPkValue()).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("UNCONFIRM", confirmed.getString("invitationstatus"));
        // Resetting the released invitation also clears who confirmed it.
        assertNull(confirmed.get("confirmman"));
    }

    @Test
    void anOpenTenderLosesTheChosenSuppliers() {
        // In an open tender the chosen suppliers are removed from the invitation rows.
        project.set("bidmode", record("bid_bidmode", "opentenderflag", true));
        SaveServiceHelper.save(new DynamicObject[]{project});

        FormView form = chooseAcme();
        // Clearing the project empties the supplier selection.
        form.getModel().setValue("bidproject", null);
        assertTrue(form.getModel().getDataEntity().getDynamicObjectCollection("supplier").isEmpty());
        form.getModel().setValue("bidproject", project.getPkValue());
        form.getModel().setValue("section", "A");
        // Picks Acme from the invitation rows and Enrolled from the enrollment rows in one go.
        form.openF7("supplier").pick(acme.getPkValue(), enrolled.getPkValue());
        form.invokeOperation("save");

        DynamicObject stored = stored("bid_supplierinvitation", invitation.getPkValue());
        // Acme is gone from the invitation rows and Enrolled from the enrollment rows, while Other
        // remains.
        assertEquals("[Other]", names(stored.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry"), "supplier").toString());
        assertEquals("[]", names(stored.getDynamicObjectCollection("bidenrollsection").get(0).getDynamicObjectCollection("supplierenrollentry"), "enrollsupplier").toString());
    }

    @Test
    void supplierPickerNeedsASectionAndOffersItsSuppliers() {
        FormView form = open(bill("bid_inviterollback", OperationStatus.ADDNEW, null));
        form.getModel().setValue("bidproject", project.getPkValue());
        // With no section set, the supplier picker offers no rows.
        assertEquals(0, form.openF7("supplier").getRows().size());

        // The section value is taken from the first option the combo offers once the project is
        // set, rather than typed in.
        form.getModel().setValue("section", ((ComboEdit) form.getControl("section")).getComboItems().get(0).getValue());
        // Invitation suppliers come first, then enrolled ones. Stranger, which is on no bill, is
        // not offered.
        assertEquals("[Acme, Other, Enrolled]", form.openF7("supplier").getRows().stream().map(r -> r.getString("name"))
                .collect(Collectors.toList()).toString());
    }

    private FormView chooseAcme() {
        FormView form = open(bill("bid_inviterollback", OperationStatus.ADDNEW, null));
        form.getModel().setValue("bidproject", project.getPkValue());
        form.getModel().setValue("section", "A");
        form.openF7("supplier").pick(acme.getPkValue());
        return form;
    }

    private static List<String> names(DynamicObjectCollection rows, String field) {
        // Reads each row's referenced record name through the dotted path field + ".name".
        return rows.stream().map(r -> r.getString(field + ".name")).collect(Collectors.toList());
    }
}
