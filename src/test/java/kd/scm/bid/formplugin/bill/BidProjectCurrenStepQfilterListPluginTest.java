/*
 * Tests how the bid business-talk list applies a filter on the project's current step. A "="
 * condition whose value holds % wildcards is expected to match as a like pattern, while its
 * or-alternative still matches exactly. Each test starts from an emptied store with a role granted
 * to the current request user.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.formplugin.TestHost;

class BidProjectCurrenStepQfilterListPluginTest {

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // Gives the current request user a role record before the list is opened.
        record("perm_userrole", "user", Long.parseLong(RequestContext.get().getUserId()), "role", "/FFXFSRKI73+");
    }

    @Test
    void theCurrentStepFilterMatchesAsLikeWithItsAlternatives() {
        DynamicObject talking = record("bid_project", "name", "Road", "currentstep", "BidBustalk");
        DynamicObject deciding = record("bid_project", "name", "Port", "currentstep", "BidDecision");
        DynamicObject opening = record("bid_project", "name", "Bridge", "currentstep", "BidOpen");
        // Each project gets one saved business-talk bill, so the list has three candidate rows.
        for (DynamicObject project : new DynamicObject[]{talking, deciding, opening}) {
            record("bid_bustalk", "bidproject", project, "billstatus", "A");
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_bustalk");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("bidproject.currentstep", "=", "%Bustalk%")
                .or(new QFilter("bidproject.currentstep", "=", "BidDecision")));
        ListView list = open(parameter);
        // BidBustalk matches the %Bustalk% pattern and BidDecision matches exactly, while BidOpen
        // matches neither: 2 rows.
        assertEquals(2, list.getRows().size());
    }
}
