/*
 * Opens the expert bill form on an empty store to check its plugin. A bill in audit opens for
 * view, and save and submit rebuild the joined major-type names. The org picker lists only orgs
 * where the user may add this bill, and the expert picker splits users by type. A new bill takes
 * the current org, or else an org where the user may add project bills.
 */
package kd.scm.bid.formplugin.basedata;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static java.util.Collections.singletonList;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class ProficientEditTest {

    private static final String FORM = "bid_proficient";
    /**
     * Permission item number that the grants below use for adding.
     */
    private static final String PERMITEM_NEW = "47156aff000000ac";
    /**
     * Users with this type id are expected under externalExperts, and users with type id 1 under
     * internalExperts.
     */
    private static final long EXTERNAL_USER_TYPE = 1869613648826100736L;

    /**
     * User and org of the request context, read when the test instance is built.
     */
    private final long userId = Long.parseLong(RequestContext.get().getUserId());
    private final long currentOrg = RequestContext.get().getOrgId();

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
    }

    @Test
    void billInAuditOpensForViewWithoutModify() {
        DynamicObject auditing = record(FORM, "billstatus", "I");
        FormView form = open(bill(FORM, OperationStatus.EDIT, auditing.getPkValue()));
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
        assertFalse(form.isVisible("bar_modify"));

        DynamicObject saved = record(FORM, "billstatus", "A");
        form = open(bill(FORM, OperationStatus.EDIT, saved.getPkValue()));
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());
        assertTrue(form.isVisible("bar_modify"));
    }

    @Test
    void saveAndSubmitRebuildMajorTypeNames() {
        DynamicObject proficient = record(FORM, "billstatus", "A", "majortypenames", "old");
        DynamicObjectCollection majorTypes = proficient.getDynamicObjectCollection("majortype");
        // Each majortype row points at a major type record through fbasedataid.
        majorTypes.addNew().set("fbasedataid", record("bid_majortype", "name", "Civil"));
        majorTypes.addNew().set("fbasedataid", record("bid_majortype", "name", "Roads"));
        SaveServiceHelper.save(new DynamicObject[]{proficient});

        FormView form = open(bill(FORM, OperationStatus.EDIT, proficient.getPkValue()));
        // Save replaces the stored "old" with the names in row order, joined by commas.
        form.clickToolbarItem("bar_save");
        assertEquals("Civil,Roads", stored(FORM, proficient.getPkValue()).getString("majortypenames"));

        // Removing Roads before submit leaves only Civil; submit also moves the status to B.
        form.getModel().getDataEntity(true).getDynamicObjectCollection("majortype").remove(1);
        form.invokeOperation("submit");
        DynamicObject submitted = stored(FORM, proficient.getPkValue());
        assertEquals("Civil", submitted.getString("majortypenames"));
        assertEquals("B", submitted.getString("billstatus"));
    }

    @Test
    void orgPickerOffersOnlyOrgsWhereTheUserMayAdd() {
        DynamicObject permitted = record("bos_org", "name", "Permitted");
        record("bos_org", "name", "Other");
        // The grant joins user, org, this form and the add permission; Other has no grant, so it
        // is left out.
        record("perm_grant", "user", userId, "org", permitted.getPkValue(), "entity", FORM, "permitem", PERMITEM_NEW);

        FormView form = open(bill(FORM, OperationStatus.ADDNEW, null));
        assertEquals(singletonList("Permitted"), names(form, "org"));
    }

    @Test
    void expertPickerSplitsExternalFromOtherUsers() {
        record("bos_user", "name", "External", "usertypes", userTypes(EXTERNAL_USER_TYPE));
        record("bos_user", "name", "Staff", "usertypes", userTypes(1L));

        FormView form = open(bill(FORM, OperationStatus.ADDNEW, null));
        // Switching type refilters the expert picker without reopening the form.
        form.getModel().setValue("type", "externalExperts");
        assertEquals(singletonList("External"), names(form, "proficientname"));
        form.getModel().setValue("type", "internalExperts");
        assertEquals(singletonList("Staff"), names(form, "proficientname"));
    }

    @Test
    void newBillTakesTheCurrentOrgElseTheDefaultOrgOfTheProjectForm() {
        DynamicObject other = record("bos_org", "name", "Other");
        // With no grant and no record for the current org, org stays empty.
        assertNull(open(bill(FORM, OperationStatus.ADDNEW, null)).getModel().getValue("org"));

        // The grant is on bid_project, not on this form, and it still sets the default.
        record("perm_grant", "user", userId, "org", other.getPkValue(), "entity", "bid_project", "permitem", PERMITEM_NEW);
        assertEquals("Other", orgName(open(bill(FORM, OperationStatus.ADDNEW, null))));

        // Once a record with the current org's id exists, it wins over the granted org.
        record("bos_org", "id", currentOrg, "name", "Current");
        assertEquals("Current", orgName(open(bill(FORM, OperationStatus.ADDNEW, null))));
    }

    private static String orgName(FormView form) {
        return form.getModel().getDataEntity(true).getString("org.name");
    }

    private static List<String> names(FormView form, String field) {
        // Names of the picker's rows, in order.
        return form.openF7(field).getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    private static DynamicObjectCollection userTypes(long typeId) {
        DynamicObjectCollection types = new DynamicObjectCollection(new DynamicObjectType("usertypes"));
        // One row pointing at a saved user type record with the given id.
        types.addNew().set("fbasedataid", record("bos_usertype", "id", typeId));
        return types;
    }
}
