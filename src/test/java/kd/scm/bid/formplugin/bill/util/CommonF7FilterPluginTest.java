/*
 * Checks the common F7 picker rules on a bid project opened for editing. The projectpartner picker
 * on a supplier row lists the enabled, non-admin users of that supplier's business partner.
 * Picking one copies the user's name, phone and email onto the row. The bidmode picker lists only
 * this app's bid modes. A row with no supplier, or whose partner has no such user, gets a message
 * instead of a picker. The partner set up here has three users: one enabled non-admin, one admin
 * and one disabled, so only the first may be offered.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class CommonF7FilterPluginTest {

    private DynamicObject partner;
    private DynamicObject supplier;
    private DynamicObject contact;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        partner = record("bos_bizpartner", "name", "Acme partner");
        supplier = record("bd_supplier", "name", "Acme", "bizpartner", partner);
        contact = record("bos_user", "username", "Li Lei", "phone", "139", "email", "li@acme.test");
        DynamicObject admin = record("bos_user", "username", "Admin");
        DynamicObject disabled = record("bos_user", "username", "Gone");
        record("bos_bizpartneruser", "bizpartner", partner, "user", contact, "enable", "1", "isadmin", "0");
        record("bos_bizpartneruser", "bizpartner", partner, "user", admin, "enable", "1", "isadmin", "1");
        record("bos_bizpartneruser", "bizpartner", partner, "user", disabled, "enable", "0", "isadmin", "0");
    }

    /**
     * Each call saves a new project whose single section has one supplier row, the argument, which
     * may be null, and then opens it in edit mode.
     */
    private FormView projectWithSupplier(DynamicObject rowSupplier) {
        DynamicObject project = TestHost.record("bid_project", "name", "Road");
        DynamicObject section = row(project, "bidrollsection", "rollsectionname", "A");
        row(section, "supplierentry", "supplier", rowSupplier);
        SaveServiceHelper.save(new DynamicObject[]{project});
        return open(bill("bid_project", OperationStatus.EDIT, project.getPkValue()));
    }

    @Test
    void pickingTheSupplierContactCopiesNameAndPhoneAndEmailOntoTheRow() {
        FormView form = projectWithSupplier(supplier);
        // Opens the contact picker for supplier row 0.
        ListView picker = form.openF7("projectpartner", 0);
        // Only Li Lei is listed; the admin and the disabled user are filtered out.
        assertEquals("[Li Lei]", names(picker.getRows(), "username").toString());

        picker.select(contact.getPkValue());
        // Returning the selection to the parent is what fills the row, checked below after the
        // picker closes.
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        DynamicObject supplierRow = form.getModel().getEntryEntity("supplierentry").get(0);
        assertEquals("Li Lei", supplierRow.getString("suppliercontact"));
        assertEquals("139", supplierRow.getString("contactphone"));
        assertEquals("li@acme.test", supplierRow.getString("email"));
    }

    @Test
    void theCommonFilterShowsOnlyTheBaseDataOfTheFormsApp() {
        record("bid_bidmode", "name", "Open tender");
        // A mode tagged with entity type "rebm_bidmode" belongs to another app and must not be
        // offered.
        record("bid_bidmode", "name", "Estate tender", "entitytypeid", "rebm_bidmode");
        FormView form = projectWithSupplier(supplier);
        assertEquals("[Open tender]", names(form.openF7("bidmode").getRows(), "name").toString());
    }

    @Test
    void aRowWithoutSupplierOrWithoutPartnerUsersOpensNoPicker() {
        FormView form = projectWithSupplier(null);
        // A row without a supplier opens no picker and shows a prompt to choose the supplier
        // first.
        assertNull(form.openF7("projectpartner", 0));
        assertEquals("请先选择供应商。", form.getConfirmMessage());

        // This supplier's partner has no partner users at all, which gets its own message.
        DynamicObject lonely = record("bd_supplier", "name", "Lonely", "bizpartner", record("bos_bizpartner", "name", "None"));
        form = projectWithSupplier(lonely);
        assertNull(form.openF7("projectpartner", 0));
        assertEquals("该供应商没有非管理员商务伙伴用户或无商务伙伴用户。", form.getConfirmMessage());
    }

    private static List<String> names(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }
}
