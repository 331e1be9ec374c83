/*
 * Tests the bid publish list. Republishing is allowed only for the current confirmed publish of a
 * project that has not reached decision, and it opens an ADDNEW copy. Editing, deleting and
 * submitting each have a status rule. The list refreshes after a bill opened from it closes,
 * history shows replaced publishes, and bills under revision are marked. Each test clears the
 * store, records project ZB001 in its open step, and enables the bid parameter for organisation
 * 100000. Refusals are prefixed with the project's number, not the publish number.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidPublishListUITest {

    private static final String LIST = "bid_bidpublish";

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject org = record("bos_org", "name", "Org A");
        project = record("bid_project", "billno", "ZB001", "name", "P1", "org", org, "billstatus", "C",
                "currentstep", ",BidOpen,");
        record("bid_parameter", "org", 100000L, "enable", true);
    }

    /**
     * Records a publish with number FB001 for the shared project. isNewBill marks whether it is
     * the project's current publish.
     */
    private DynamicObject publish(String status, boolean isNewBill) {
        return record(LIST, "billno", "FB001", "bidproject", project, "billstatus", status, "isnewbill", isNewBill);
    }

    /**
     * Opens the publish list and selects the given keys. With no keys, nothing is selected.
     */
    private ListView list(Object... selected) {
        ListView list = open(ShowFormHelper.createShowListForm(LIST, false));
        list.select(selected);
        return list;
    }

    @Test
    void republishingAConfirmedPublishOpensItsCopy() {
        DynamicObject confirmed = publish("P", true);
        // An audited online business talk without a quote deadline does not block.
        record("bid_bustalk", "bidproject", project, "billstatus", "C", "openonlinesynergy", true);
        ListView list = list(confirmed.getPkValue());
        list.invokeOperation("republish");
        FormView copy = list.getShownForm();
        BillShowParameter parameter = (BillShowParameter) copy.getFormShowParameter();
        // The copy opens as a new bill and carries the source publish key and the republish flag
        // as custom parameters.
        assertEquals(OperationStatus.ADDNEW, parameter.getStatus());
        assertEquals(confirmed.getPkValue(), parameter.getCustomParam("sourcePublishId"));
        assertEquals(Boolean.TRUE, parameter.getCustomParam("isRePublish"));
    }

    @Test
    void republishIsRefusedForAnOlderPublishADecidedProjectOrAnUnconfirmedOne() {
        ListView list = list(publish("P", false).getPkValue());
        list.invokeOperation("republish");
        // A publish that is not the current one is refused first.
        assertEquals("ZB001：已有新发标单，不允许进行再次发标。", list.getNotifications().get(0));

        DynamicObject unconfirmed = publish("C", true);
        list = list(unconfirmed.getPkValue());
        list.invokeOperation("republish");
        // A current publish that is not confirmed (status C) is refused.
        assertEquals("ZB001：仅支持对已确认发标的发标单再次发标。", list.getNotifications().get(0));

        record("bid_decision", "bidproject", project, "billstatus", "A");
        list = list(publish("P", true).getPkValue());
        list.invokeOperation("republish");
        // Any decision bill for the project, even one in status A, stops republishing, and no copy
        // is opened.
        assertEquals("ZB001：该招标立项已进入定标环节，不允许再次发标。", list.getNotifications().get(0));
        assertNull(list.getShownForm());
    }

    @Test
    void republishWaitsForSubmittedDownstreamBillsAndUnapprovedDocuments() {
        DynamicObject confirmed = publish("P", true);
        DynamicObject open = record("bid_bidopen", "bidproject", project, "billstatus", "B");
        ListView list = list(confirmed.getPkValue());
        list.invokeOperation("republish");
        // A submitted opening bill leads to a confirmation whose message ends with that bill's
        // stage, and no copy is opened yet.
        assertTrue(list.getConfirmMessage().endsWith("开标已提交"));
        assertNull(list.getShownForm());

        open.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{open});
        record("bid_biddocument_edit", "bidproject", project, "billstatus", "A");
        list = list(confirmed.getPkValue());
        list.invokeOperation("republish");
        // After the opening bill is back to A, an unapproved tender-document bill refuses
        // republishing outright.
        assertEquals("ZB001：存在未审批的标书编制，请审批后再再次发标。", list.getNotifications().get(0));
        assertNull(list.getShownForm());
    }

    @Test
    void onlyANotStartedOrSavedPublishIsEdited() {
        ListView list = list();
        list.clickToolbarItem("tblbidpublish");
        // With no rows selected, the toolbar item only asks for a selection.
        assertEquals("请选择要执行的数据。", list.getNotifications().get(0));

        list = list(publish("C", true).getPkValue());
        list.clickToolbarItem("tblbidpublish");
        // Status C is refused. Status D passes with no notification at all.
        assertEquals("ZB001：只能编制未开始和暂存状态的数据。", list.getNotifications().get(0));

        list = list(publish("D", true).getPkValue());
        list.clickToolbarItem("tblbidpublish");
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    void theListIsRefreshedWhenAPublishOpenedFromItCloses() {
        DynamicObject saved = publish("D", true);
        ListView list = list();
        list.clickHyperLink("billno", saved.getPkValue());
        FormView bill = list.getShownForm();
        assertEquals(saved.getPkValue(), bill.getModel().getDataEntity().getPkValue());
        bill.close();
        // Closing the bill opened from the billno link refreshes the list once.
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void deletingASavedPublishFromAnInvitationReturnsItToNotStarted() {
        // Both publishes come from a supplier invitation. Deleting the saved one (A) sets it to D
        // and keeps the record.
        DynamicObject saved = record(LIST, "bidproject", project, "billstatus", "A", "source", "resupplierInvitation");
        DynamicObject submitted = record(LIST, "bidproject", project, "billstatus", "B", "source", "resupplierInvitation");
        ListView list = list(saved.getPkValue());
        list.invokeOperation("delete");
        assertEquals("D", stored(LIST, saved.getPkValue()).getString("billstatus"));

        list = list(submitted.getPkValue());
        list.invokeOperation("delete");
        // A submitted publish (B) is refused and keeps its status.
        assertEquals("ZB001：只能删除暂存的数据。", list.getNotifications().get(0));
        assertEquals("B", stored(LIST, submitted.getPkValue()).getString("billstatus"));
    }

    @Test
    void submitNeedsTheTenderFiles() {
        DynamicObject saved = publish("A", true);
        ListView list = list(saved.getPkValue());
        list.invokeOperation("submit");
        // Without an attachment in the attachment panel, submit is refused, with a message that
        // names project P1.
        assertEquals("请输入P1的“招标文件附件”。", list.getNotifications().get(0));
        assertEquals("A", stored(LIST, saved.getPkValue()).getString("billstatus"));

        // The attachment is keyed by the list's form id and the publish key as a string, and
        // submit then moves the bill to B.
        record("bos_attachment", "formid", LIST, "pkid", saved.getPkValue().toString(), "panel", "attachmentpanel",
                "name", "tender.pdf");
        list.invokeOperation("submit");
        assertEquals("B", stored(LIST, saved.getPkValue()).getString("billstatus"));
    }

    @Test
    void historyListsTheProjectsInvalidatedPublishesWithoutTheirCommands() {
        DynamicObject current = publish("P", true);
        // An invalidated publish (X) that is no longer current, whose source status was C, is what
        // the history shows.
        record(LIST, "billno", "FB000", "bidproject", project, "billstatus", "X", "isnewbill", false,
                "sourcebillstatus", "C");
        ListView list = list(current.getPkValue());
        list.invokeOperation("viewhistory");
        ListView history = list.getShownForm();
        List<String> numbers = history.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        // Only the invalidated FB000 is listed, not the current publish.
        assertEquals(Arrays.asList("FB000"), numbers);
        // The republish toolbar item is hidden in the history list but stays visible in the main
        // list.
        assertFalse(history.isVisible("tblrepublishbid"));
        assertTrue(list.isVisible("tblrepublishbid"));
    }

    @Test
    void aPublishUnderRevisionIsMarkedInTheList() {
        // A saved publish that is not the current one shows its project name with a revision
        // marker added.
        publish("A", false);
        List<String> names = list().getRows().stream().map(r -> r.getString("projectajdustname"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("P1（修订中）"), names);
    }
}
