/*
 * Tests the question/clarify list over MULTI evaluations of one project. setUp empties the store,
 * records a user-role row for user 1001 and a project under a new org. Each test then adds
 * evaluations in chosen statuses through evaluation(name, status) and opens the list. One test
 * checks which evaluations are listed with their letter counts and the clarify-status filter. The
 * other walks through the cases where the project-name link and the questionclarify operation open
 * nothing, and ends with the bill-number link opening the letter list.
 */
package kd.scm.bid.formplugin.bill.clarify;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.formplugin.TestHost;

/**
 * The question/clarify list over evaluations (bid_openquerycla).
 */
class BidQueryPromebleTatolTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        project = record("bid_project", "billno", "ZB001", "org", record("bos_org", "name", "Org A"));
    }

    private DynamicObject evaluation(String name, String status) {
        return record("bid_bidevaluation", "name", name, "bidproject", project, "evaltype", "MULTI", "billstatus", status);
    }

    private ListView list() {
        return open(ShowFormHelper.createShowListForm("bid_openquerycla", false));
    }

    @Test
    void evaluationsShowWithTheirLetterCountsAndTheClarifyStatusFilter() {
        // Evaluations in D and C are listed and the one in XX is not.
        DynamicObject open = evaluation("open", "D");
        evaluation("audited", "C");
        evaluation("failed", "XX");
        // Each name is joined with its querytotal, so one set compares both. Only "open" has a
        // clarify letter, giving "open1" and "audited0".
        record("bid_multiquestclarify", "bidevaluationid", open.getPkValue());
        ListView list = list();
        Set<String> names = new TreeSet<>();
        for (DynamicObject row : list.getRows()) {
            names.add(row.getString("name") + row.getInt("querytotal"));
        }
        assertEquals(new TreeSet<>(Arrays.asList("audited0", "open1")), names);

        ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("clarifystatus", "=", "A"));
        assertEquals(1, list.getRows().size());
        assertEquals("open", list.getRows().get(0).getString("name"));
    }

    @Test
    void aLetterIsStartedOnlyWithThePortalOnAndNothingUnfinished() {
        DynamicObject open = evaluation("open", "D");
        ListView list = list();
        list.clickHyperLink("bidproject_name", open.getPkValue());
        // Without an enabled bid_parameter the project-name link shows nothing.
        assertNull(list.getShownForm());

        // Enables the parameter for the root org. An invitation still in B then keeps the link
        // from opening anything.
        record("bid_parameter", "org", OrgUnitHelper.ROOT_ORG_ID, "enable", true);
        DynamicObject invitation = record("bid_supplierinvitation", "bidproject", project, "billstatus", "B");
        list.clickHyperLink("bidproject_name", open.getPkValue());
        assertNull(list.getShownForm());

        // With two evaluations selected, questionclarify also opens nothing.
        list.select(open.getPkValue(), evaluation("second", "D").getPkValue());
        list.invokeOperation("questionclarify");
        assertNull(list.getShownForm());

        // The invitation moves to C, but a reback-bid record in A, stored with the project's key
        // rather than the object, still blocks both the link and the operation on a single
        // selected evaluation.
        invitation.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{invitation});
        record("bid_rebackbid", "bidproject", project.getPkValue(), "billstatus", "A");
        list.clickHyperLink("bidproject_name", open.getPkValue());
        assertNull(list.getShownForm());
        list.select(open.getPkValue());
        list.invokeOperation("questionclarify");
        assertNull(list.getShownForm());

        // The bill-number link is not blocked by these checks and opens the letter list for
        // bid_multiquestclarify.
        list.clickHyperLink("billno", open.getPkValue());
        assertEquals("bid_multiquestclarify", ((ListView) list.getShownForm()).getBillFormId());
    }
}
