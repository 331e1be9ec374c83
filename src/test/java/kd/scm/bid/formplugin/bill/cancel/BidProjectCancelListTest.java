/*
 * Tests the list of project cancel bills, opened for one project through the bidproject custom
 * parameter, and the audit operation run on a selected row. setUp empties the store, stores an org
 * with id 100000 and calls grant with QXX0006 at that org on bid_projectcancel, which the audit
 * calls run under.
 */
package kd.scm.bid.formplugin.bill.cancel;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.scm.bid.formplugin.TestHost;

class BidProjectCancelListTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // The id 100000 is the org that the grant in the next line and the bills' org field both
        // refer to.
        org = record("bos_org", "id", 100000L, "name", "Head office");
        grant("QXX0006", 100000L, "bid_projectcancel");
    }

    @Test
    void listShowsTheProjectsCancelBillsAndAuditsOnlyOnesWithACause() {
        DynamicObject road = record("bid_project", "name", "Road");
        DynamicObject bridge = record("bid_project", "name", "Bridge");
        DynamicObject withCause = record("bid_projectcancel", "bidproject", road, "org", org, "number", "ZF1",
                "cause", "No bidders", "billstatus", "B");
        DynamicObject withoutCause = record("bid_projectcancel", "bidproject", road, "org", org, "number", "ZF2",
                "billstatus", "B");
        // ZF3 belongs to the other project, so the list opened for Road shows only ZF1 and ZF2,
        // which makes 2 rows.
        record("bid_projectcancel", "bidproject", bridge, "org", org, "number", "ZF3", "billstatus", "B");

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_projectcancel");
        parameter.setCustomParam("bidproject", road.getPkValue());
        ListView list = open(parameter);
        assertEquals(2, list.getRows().size());

        // Auditing a bill with no cause raises the notice that the cancel reason must not be
        // empty, and the stored status stays B.
        list.select(withoutCause.getPkValue());
        list.invokeOperation("audit");
        assertEquals("作废原因不能为空，请填写。", list.getNotifications().get(0));
        assertEquals("B", stored("bid_projectcancel", withoutCause.getPkValue()).getString("billstatus"));

        // With a cause filled in, the audit moves the stored status from B to C.
        list.select(withCause.getPkValue());
        list.invokeOperation("audit");
        assertEquals("C", stored("bid_projectcancel", withCause.getPkValue()).getString("billstatus"));
    }
}
