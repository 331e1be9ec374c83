/*
 * Tests whether business-talk and question lists show rows only for projects where user 1001 holds
 * a matching duty. Each test fixes two projects: A is owned by the filtered org, and B is owned by
 * another org but entrusted to the filtered one. Projects are saved with different member or
 * leader rows, and rows() opens a list filtered to the org and returns its row names, sorted.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class DutyFilterListTest {

    private DynamicObject org;
    private DynamicObject projectA;
    private DynamicObject projectB;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        // Turns on a parameter record for the filtered org before any list is opened.
        record("bid_parameter", "org", org.getPkValue(), "enable", true);
        projectA = record("bid_project", "billno", "A", "org", org);
        // B's owner is a different org. It shares the filtered org only as the entrusted unit, yet
        // its rows can still appear in the list.
        projectB = record("bid_project", "billno", "B", "org", record("bos_org", "name", "Org B"), "entrustmentorgunit", org);
    }

    private Set<String> rows(String listForm) {
        ListView list = open(ShowFormHelper.createShowListForm(listForm, false));
        // Narrows the list to the filtered org. A TreeSet then sorts the names, so comparisons
        // ignore row order.
        list.getControlFilters().getFilter("org.id").add(org.getPkValue());
        Set<String> names = new TreeSet<>();
        for (DynamicObject row : list.getRows()) {
            names.add(row.getString("name"));
        }
        return names;
    }

    private void evaluation(String name, DynamicObject project, String evaltype) {
        // Every evaluation is stored with status D and differs only in its project and evaluation
        // type.
        record("bid_bidevaluation", "name", name, "bidproject", project, "evaltype", evaltype, "billstatus", "D");
    }

    @Test
    void negotiationListShowsOnlyProjectsWhereTheUserHoldsTheDutyUnlessBidAdmin() {
        record("bid_bustalk", "name", "talk A", "bidproject", projectA, "billstatus", "A");
        record("bid_bustalk", "name", "talk B", "bidproject", projectB, "billstatus", "A");
        row(projectA, "memberentity", "user", 1001L, "respbusiness", "08,15");
        row(projectB, "memberentity", "user", 1001L, "respbusiness", "08");
        SaveServiceHelper.save(new DynamicObject[]{projectA, projectB});
        // Both projects hold code 08 for user 1001, but only A's row also carries 15, and only
        // talk A is listed.
        assertEquals(new TreeSet<>(Arrays.asList("talk A")), rows("bid_bustalk"));

        // Adding this role row for user 1001 lifts the duty filter, so both talks are listed.
        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        assertEquals(new TreeSet<>(Arrays.asList("talk A", "talk B")), rows("bid_bustalk"));
    }

    @Test
    void questionListOverEvaluationsFollowsEvaluationDutiesAndDirectors() {
        evaluation("A tech", projectA, "TECHNICAL");
        evaluation("A comm", projectA, "BUSSINESS");
        evaluation("B tech", projectB, "TECHNICAL");
        evaluation("B comm", projectB, "BUSSINESS");
        row(projectA, "memberentity", "user", 1001L, "respbusiness", "13");
        SaveServiceHelper.save(new DynamicObject[]{projectA});
        // Duty 13 on A admits only A's technical evaluation, not its business one.
        assertEquals(new TreeSet<>(Arrays.asList("A tech")), rows("bid_openquerycla"));

        // A director row with no duty codes admits both of B's evaluations.
        row(projectB, "memberentity", "user", 1001L, "respbusiness", "", "isdirector", true);
        SaveServiceHelper.save(new DynamicObject[]{projectB});
        assertEquals(new TreeSet<>(Arrays.asList("A tech", "B comm", "B tech")), rows("bid_openquerycla"));
    }

    @Test
    void questionListLeavesOutLeadersAndMembersWithNoDuty() {
        evaluation("A tech", projectA, "TECHNICAL");
        evaluation("B tech", projectB, "TECHNICAL");
        // A leader row alone, with no duty, admits nothing.
        row(projectA, "memberleaderentity", "userleader", 1001L);
        SaveServiceHelper.save(new DynamicObject[]{projectA});
        assertEquals(new TreeSet<>(), rows("bid_openquerycla"));

        // A member row with no duty codes and no director flag also admits nothing.
        row(projectB, "memberentity", "user", 1001L);
        SaveServiceHelper.save(new DynamicObject[]{projectB});
        assertEquals(new TreeSet<>(), rows("bid_openquerycla"));
    }
}
