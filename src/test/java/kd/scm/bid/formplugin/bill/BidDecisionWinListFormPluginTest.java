/*
 * Checks the winning-decisions list opened for one supplier. The supplier's pk goes in as the
 * supperid custom parameter, and the list filter selects the supplierentry entity. The rows
 * returned must be only the decisions where that supplier's row is recommended and whose status is
 * allowed. Opening a listed decision through its billno link is also gated on the current user's
 * duty on the project.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidDecisionWinListFormPluginTest {

    private static final String LIST = "bid_decisionwinning";

    private DynamicObject alpha;
    private DynamicObject beta;
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        alpha = record("bd_supplier", "name", "Alpha");
        beta = record("bd_supplier", "name", "Beta");
        project = record("bid_project", "billno", "ZB001");
    }

    /**
     * Shorthand for a decision in status C.
     */
    private DynamicObject decision(DynamicObject recommended, DynamicObject other) {
        return decision(recommended, other, "C");
    }

    /**
     * Builds a one-section decision with the recommended supplier first and the other second, so
     * each bill is won by exactly one of the two.
     */
    private DynamicObject decision(DynamicObject recommended, DynamicObject other, String status) {
        DynamicObject decision = record("bid_decision", "billstatus", status, "bidproject", project);
        DynamicObject section = row(decision, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", recommended, "isrecommended", true);
        row(section, "supplierentry", "supplier", other, "isrecommended", false);
        SaveServiceHelper.save(new DynamicObject[]{decision});
        return decision;
    }

    /**
     * Opens the list as bos_list over bid_decisionwinning, narrowed to the given supplier through
     * supperid.
     */
    private ListView wonBy(DynamicObject supplier) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(LIST);
        parameter.setCustomParam("supperid", supplier.getPkValue());
        parameter.getListFilterParameter().setSelectEntity("supplierentry");
        return open(parameter);
    }

    @Test
    void listShowsOnlyTheDecisionsTheSupplierWon() {
        DynamicObject won = decision(alpha, beta);
        // This second decision is won by Beta with Alpha losing, so it must not appear in Alpha's
        // list.
        decision(beta, alpha);
        ListView list = wonBy(alpha);
        assertEquals(1, list.getRows().size());
        assertEquals(won.getPkValue(), list.getRows().get(0).getPkValue());
    }

    @Test
    void openingADecisionNeedsTheDecisionDutyOnItsProject() {
        DynamicObject won = decision(alpha, beta);
        ListView list = wonBy(alpha);
        list.clickHyperLink("billno", won.getPkValue());
        // With no member row on the project, the link is refused with a notification.
        assertEquals("当前用户没有招标立项的业务经办权限，不允许查看。", list.getNotifications().get(0));

        // Adding the current user as a project member with respbusiness 01,08 grants the duty; the
        // second click must then add no notification, so the count stays 1.
        row(project, "memberentity", "user", Long.parseLong(RequestContext.get().getUserId()), "respbusiness", "01,08");
        SaveServiceHelper.save(new DynamicObject[]{project});
        list.clickHyperLink("billno", won.getPkValue());
        assertEquals(1, list.getNotifications().size());
    }

    @Test
    void theSupplierSeesDecidedAndSignedDecisionsButNotSubmittedOnes() {
        // Bills in statuses B, C and S are created in that order; only the C and S bills must
        // appear, in creation order.
        decision(alpha, beta, "B");
        DynamicObject decided = decision(alpha, beta, "C");
        DynamicObject signed = decision(alpha, beta, "S");
        List<Object> shown = wonBy(alpha).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(decided.getPkValue(), signed.getPkValue()), shown);
    }
}
