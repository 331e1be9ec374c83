/*
 * Tests the bid decision list by driving its actions from a list view and checking stored bill
 * status, notifications, confirm messages or the form the list shows. Each test starts from a
 * store emptied in setUp, which then saves one org, one supplier and a project with section S1 and
 * a member row for the current user. decision(status) adds a decision bill for that project, and
 * list(selected) opens the list narrowed to the org with the given rows selected. The tests cover
 * row filtering, unaudit, submit, the current-step link, thanks letters and the edit button.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidDecisionListUITest {

    /**
     * Serves as both the list form id and the entity name under which decisions are recorded and
     * read back through stored.
     */
    private static final String LIST = "bid_decision";

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        // Runs before any record is made so that rows from an earlier test cannot show up in this
        // test's list or lookups.
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        supplier = record("bd_supplier", "name", "Alpha");
        project = record("bid_project", "billno", "ZB001", "org", org, "doctype", "BUSSINESS", "isratebidding", false);
        row(project, "bidsection", "sectionname", "S1");
        // Ties the project to the user running the test by parsing the request context's user id
        // into a long.
        row(project, "memberentity", "user", Long.parseLong(RequestContext.get().getUserId()), "respbusiness", "08");
        // Saved only after its entry rows are added, so the stored project carries both the
        // section and the member row.
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * Every call creates a separate decision on the same project, so a test can hold several bills
     * with different statuses side by side. Each has one section S1, matching the project's, with
     * the setUp supplier recommended at a final price of 100.
     */
    private DynamicObject decision(String status) {
        DynamicObject decision = record(LIST, "billstatus", status);
        decision.set("bidproject", project);
        decision.set("org", org);
        DynamicObject section = row(decision, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", supplier, "isrecommended", true, "finalprice", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{decision});
        return decision;
    }

    private ListView list(Object selected) {
        ListView list = open(ShowFormHelper.createShowListForm(LIST, false));
        // Restricts the list to the setUp org's key before selecting, so decisions under other
        // orgs are not listed.
        list.getControlFilters().getFilter("org.id").add(org.getPkValue());
        list.select(selected);
        return list;
    }

    @Test
    void listHidesInvalidDecisions() {
        // Two decisions are saved, in status C and XX, but only the C one is expected in the list,
        // so the single row is checked by its key.
        DynamicObject shown = decision("C");
        decision("XX");
        ListView list = list(shown.getPkValue());
        assertEquals(1, list.getRows().size());
        assertEquals(shown.getPkValue(), list.getRows().get(0).getPkValue());
    }

    @Test
    void unauditIsRefusedOnceAWinNoticeWasSentAndKeepsTheOtherRowsAnnouncements() {
        // This decision's project gets a win notice. A second project with no win notice gets an
        // audited decision plus a decision-type announcement in status A. Both decisions are then
        // unaudited together.
        DynamicObject decision = decision("C");
        record("bid_winnotice", "bidproject", project);
        DynamicObject otherProject = record("bid_project", "billno", "ZB002", "org", org);
        row(otherProject, "bidsection", "sectionname", "S1");
        SaveServiceHelper.save(new DynamicObject[]{otherProject});
        DynamicObject earlier = record(LIST, "billstatus", "C", "bidproject", otherProject, "org", org);
        DynamicObject announcement = record("bid_announcement", "bidproject", otherProject, "annotype", "decision", "billstatus", "A");
        ListView list = list(earlier.getPkValue());
        // Both decisions stay in C and the announcement still exists, so a refusal on one selected
        // row leaves the other selected row and its announcement untouched.
        list.select(earlier.getPkValue(), decision.getPkValue());
        list.invokeOperation("unaudit");
        assertEquals("C", stored(LIST, decision.getPkValue()).getString("billstatus"));
        assertEquals("C", stored(LIST, earlier.getPkValue()).getString("billstatus"));
        assertNotNull(stored("bid_announcement", announcement.getPkValue()));
        assertTrue(list.getNotifications().contains("已发送中标通知书，不允许反审核。"));
    }

    @Test
    void currentStepLinkOpensTheProjectProcess() {
        DynamicObject decision = decision("C");
        ListView list = list(decision.getPkValue());
        // The link on the current-step column opens the project process form, with the project key
        // passed as the string custom parameter bidProjectId.
        list.clickHyperLink("bidproject_currentstep", decision.getPkValue());
        FormView process = list.getShownForm();
        assertEquals("bid_projectprocess", process.getFormShowParameter().getFormId());
        assertEquals(project.getPkValue().toString(), process.getFormShowParameter().getCustomParam("bidProjectId").toString());
    }

    @Test
    void submitWithoutCommercialFileAsksFirst() {
        DynamicObject decision = decision("A");
        ListView list = list(decision.getPkValue());
        // A draft in status A has no commercial file, so submit first raises a confirmation. The
        // bill stays in A until the answer is Yes, after which it is stored as B.
        list.invokeOperation("submit");
        assertTrue(list.getConfirmMessage().contains("未上传标书"), list.getConfirmMessage());
        assertEquals("A", stored(LIST, decision.getPkValue()).getString("billstatus"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", stored(LIST, decision.getPkValue()).getString("billstatus"));
    }

    @Test
    void aThanksLetterIsIssuedOnlyFromAnAuditedDecisionWithALosingSupplier() {
        // Three cases in turn: a draft in A is refused; an audited decision whose only supplier is
        // recommended is refused; and an audited decision with an extra supplier opens the
        // thanks-letter form.
        DynamicObject draft = decision("A");
        ListView list = list(draft.getPkValue());
        list.invokeOperation("issuethanksletter");
        assertEquals("仅支持对已审核的数据发布感谢信。", list.getNotifications().get(0));

        DynamicObject onlyWinner = decision("C");
        list = list(onlyWinner.getPkValue());
        list.invokeOperation("issuethanksletter");
        assertEquals("该招标项不存在未发布感谢信的供应商，不允许发布。", list.getNotifications().get(0));

        DynamicObject audited = decision("C");
        // Adds a second supplier, Beta, marked not recommended, and saves again so the stored
        // decision has a losing supplier to thank.
        row(audited.getDynamicObjectCollection("bidsection").get(0), "supplierentry",
                "supplier", record("bd_supplier", "name", "Beta"), "isrecommended", false);
        SaveServiceHelper.save(new DynamicObject[]{audited});
        list = list(audited.getPkValue());
        list.invokeOperation("issuethanksletter");
        FormView letter = list.getShownForm();
        assertEquals("bid_thanksletter", letter.getFormShowParameter().getFormId());
    }

    @Test
    void editingWaitsForTheBidDocumentsOnly() {
        DynamicObject decision = decision("A");
        // A bid publish in P and a bid open in O on the same project do not block editing, so the
        // edit button opens the decision bill by its key.
        record("bid_bidpublish", "bidproject", project, "billstatus", "P");
        record("bid_bidopen", "bidproject", project, "billstatus", "O");
        ListView list = list(decision.getPkValue());
        list.clickToolbarItem("tbledit");
        assertEquals(decision.getPkValue(), ((BillShowParameter) list.getShownForm().getFormShowParameter()).getPkId());

        // Only a bid-document edit record in status B is added here, and that alone turns the edit
        // button into a refusal notification.
        record("bid_biddocument_edit", "bidproject", project, "billstatus", "B");
        list = list(decision.getPkValue());
        list.clickToolbarItem("tbledit");
        assertEquals("您选择的记录存在未审批的标书编制，不允许编制。", list.getNotifications().get(0));
    }
}
