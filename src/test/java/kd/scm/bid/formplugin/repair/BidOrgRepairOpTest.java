/*
 * Tests the org repair operation change_org. It moves each listed project, and documents linked to
 * it, to the org given on the same entry row. Two projects are listed. One has its entrusting org
 * equal to its org; the other has a separate agent org. Four linked documents and one unlinked
 * decision are then checked by org name.
 */
package kd.scm.bid.formplugin.repair;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidOrgRepairOpTest {

    @Test
    void changeOrgMovesTheProjectAndItsDocumentsToTheNewOrg() {
        TestHost.emptyStore();
        DynamicObject oldOrg = record("bos_org", "name", "Old");
        DynamicObject agent = record("bos_org", "name", "Agent");
        DynamicObject newOrg = record("bos_org", "name", "New");
        DynamicObject project = record("bid_project", "org", oldOrg, "entrustmentorgunit", oldOrg);
        // This project's entrusting org differs from its org, to show the entrusting org is left
        // alone in that case.
        DynamicObject agented = record("bid_project", "org", oldOrg, "entrustmentorgunit", agent);
        DynamicObject decision = record("bid_decision", "bidproject", project, "org", oldOrg);
        DynamicObject letter = record("bid_query_letters", "bidproject", project, "org", oldOrg);
        // The extract links to its project through bidprojectname.
        DynamicObject extract = record("bid_proficient_extract", "bidprojectname", project, "org", oldOrg);
        // The application links to its project through the field project.
        DynamicObject apply = record("ten_apply", "project", project, "org", oldOrg);
        // A decision under an unlisted project, which must keep the old org.
        DynamicObject untouched = record("bid_decision", "bidproject", record("bid_project", "org", oldOrg), "org", oldOrg);

        FormView form = open(bill("bid_orgrepair", OperationStatus.ADDNEW, null));
        for (DynamicObject moved : new DynamicObject[]{project, agented}) {
            // One entry row per project, each carrying its own new org.
            int row = form.getModel().createNewEntryRow("org_entry");
            form.getModel().setValue("bidpeoject", moved.getPkValue(), row);
            form.getModel().setValue("new_org", newOrg.getPkValue(), row);
        }
        form.invokeOperation("change_org");

        // The entrusting org moved with the org here because both pointed at the old org, while
        // the agented project below keeps Agent.
        assertEquals("New New", org(stored("bid_project", project.getPkValue()), "org") + " "
                + org(stored("bid_project", project.getPkValue()), "entrustmentorgunit"));
        assertEquals("New Agent", org(stored("bid_project", agented.getPkValue()), "org") + " "
                + org(stored("bid_project", agented.getPkValue()), "entrustmentorgunit"));
        assertEquals("New", org(stored("bid_decision", decision.getPkValue()), "org"));
        assertEquals("New", org(stored("bid_query_letters", letter.getPkValue()), "org"));
        assertEquals("New", org(stored("bid_proficient_extract", extract.getPkValue()), "org"));
        assertEquals("New", org(stored("ten_apply", apply.getPkValue()), "org"));
        // Only documents of the listed projects move.
        assertEquals("Old", org(stored("bid_decision", untouched.getPkValue()), "org"));
    }

    private static String org(DynamicObject bill, String field) {
        // Reads the referenced org's name through the dotted path field + ".name".
        return bill.getString(field + ".name");
    }
}
