/*
 * Drives the negotiation-round list through next-round generation, delete, submit and audit,
 * unaudit, invitation letters and the quote deadline. Each round is a bustalk bill of one project
 * and organization with a judge number, status, creation time and one section holding one
 * supplier. Tests open the list filtered to the organization, select a round and invoke
 * operations. Permissions are granted only where a test needs them, and tests then check the
 * stored bills, notifications and the form the list shows. rounds() reads the stored rounds back
 * ordered by judge number.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidBustalkListUITest {

    private static final String LIST = "bid_bustalk";

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        supplier = record("bd_supplier", "name", "Alpha");
        // The project starts at the negotiation step; the refusal test moves the step back to see
        // generation blocked.
        project = record("bid_project", "billno", "ZB001", "org", org, "currentstep", "BidBustalk", "bidopen", true);
    }

    /**
     * Builds and saves one round. judgeNum is its place in the sequence starting from 0, and
     * created is its creation time in milliseconds.
     */
    private DynamicObject round(int judgeNum, String status, long created) {
        DynamicObject bustalk = record(LIST, "billstatus", status);
        bustalk.set("bidproject", project);
        bustalk.set("org", org);
        bustalk.set("judge_num", judgeNum);
        bustalk.set("createtime", new Date(created));
        DynamicObject section = row(bustalk, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", supplier);
        SaveServiceHelper.save(new DynamicObject[]{bustalk});
        return bustalk;
    }

    /**
     * Each call opens a new list view limited to this organization's id and selects the given
     * round.
     */
    private ListView list(Object selected) {
        ListView list = open(ShowFormHelper.createShowListForm(LIST, false));
        list.getControlFilters().getFilter("org.id").add(org.getPkValue());
        list.select(selected);
        return list;
    }

    /**
     * Only ids are loaded, sorted ascending by judge number, so index 1 is the round after the
     * first.
     */
    private DynamicObject[] rounds() {
        return BusinessDataServiceHelper.load(LIST, "id", new QFilter[]{new QFilter("bidproject", "=", project.getPkValue())},
                "judge_num asc");
    }

    @Test
    void negotiatingAnAuditedRoundGeneratesTheNextRound() {
        DynamicObject first = round(0, "C", 1000L);
        grant("QXX0294", org.getPkValue(), LIST);
        ListView list = list(first.getPkValue());
        // The first round is audited and the permission is granted, so generation adds round 1 in
        // status D with round 0's supplier copied into it.
        list.invokeOperation("judge");
        DynamicObject[] rounds = rounds();
        assertEquals(2, rounds.length);
        assertEquals(1, rounds[1].getInt("judge_num"));
        assertEquals("D", rounds[1].getString("billstatus"));
        assertEquals(supplier.getPkValue(), rounds[1].getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getDynamicObject("supplier").getPkValue());
        assertTrue(list.getRefreshCount() > 0);
        // the round in progress stops a second generation
        list.invokeOperation("judge");
        assertEquals(2, rounds().length);
    }

    @Test
    void negotiationIsRefusedWithoutPermissionBeforeTheStepOrWithAnOpenReBid() {
        DynamicObject first = round(0, "C", 1000L);
        ListView list = list(first.getPkValue());
        // Without the permission nothing is generated.
        list.invokeOperation("judge");
        assertEquals(1, rounds().length);
        grant("QXX0294", org.getPkValue(), LIST);
        // A re-bid bill for the project in status A blocks generation even though the permission
        // is now granted.
        DynamicObject reBid = record("bid_rebackbid", "bidproject", project.getPkValue(), "billstatus", "A");
        list.invokeOperation("judge");
        assertEquals(1, rounds().length);
        reBid.set("billstatus", "C");
        // The re-bid is now audited, but the project is back at the opening step, which still
        // blocks generation; only the return to BidBustalk lets round 1 be created.
        project.set("currentstep", "BidOpen");
        SaveServiceHelper.save(new DynamicObject[]{reBid, project});
        list.invokeOperation("judge");
        assertEquals(1, rounds().length);
        project.set("currentstep", "BidBustalk");
        SaveServiceHelper.save(new DynamicObject[]{project});
        list.invokeOperation("judge");
        assertEquals(2, rounds().length);
    }

    @Test
    void deleteAsksFirstThenDeletesALaterRoundAndResetsTheFirst() {
        DynamicObject first = round(0, "A", 1000L);
        DynamicObject second = round(1, "A", 2000L);
        grant("QXX0004", org.getPkValue(), LIST);
        ListView list = list(second.getPkValue());
        list.invokeOperation("newdelete");
        // Delete asks first, and the round stays stored until the answer is Yes.
        assertNotNull(stored(LIST, second.getPkValue()));
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(stored(LIST, second.getPkValue()));

        list.select(first.getPkValue());
        list.invokeOperation("newdelete");
        list.answerConfirm(MessageBoxResult.No);
        // The No answer leaves the first round as it was.
        assertEquals("A", stored(LIST, first.getPkValue()).getString("billstatus"));
        list.invokeOperation("newdelete");
        list.answerConfirm(MessageBoxResult.Yes);
        DynamicObject reset = stored(LIST, first.getPkValue());
        // A Yes on the first round keeps the bill but returns it to status D with an empty
        // supplier entry.
        assertEquals("D", reset.getString("billstatus"));
        assertTrue(reset.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").isEmpty());
    }

    @Test
    void auditNeedsASubmittedRoundAndSubmitASavedOne() {
        DynamicObject saved = round(0, "A", 1000L);
        ListView list = list(saved.getPkValue());
        list.invokeOperation("audit");
        // Audit is refused on a saved round in status A; submit moves it to B.
        assertEquals("A", stored(LIST, saved.getPkValue()).getString("billstatus"));
        list.invokeOperation("submit");
        assertEquals("B", stored(LIST, saved.getPkValue()).getString("billstatus"));
        // A second submit on the submitted round does not stop the following audit from moving it
        // to C.
        list.invokeOperation("submit");
        list.invokeOperation("audit");
        assertEquals("C", stored(LIST, saved.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditIsRefusedOnceANextRoundExistsAndResetsTheDecisionOtherwise() {
        DynamicObject first = round(0, "C", 1000L);
        DynamicObject decision = record("bid_decision", "billstatus", "A", "bidproject", project);
        ListView list = list(first.getPkValue());
        // With no later round, unaudit returns the round to A and sets the project's decision bill
        // from A to D.
        list.invokeOperation("unaudit");
        assertEquals("A", stored(LIST, first.getPkValue()).getString("billstatus"));
        assertEquals("D", stored("bid_decision", decision.getPkValue()).getString("billstatus"));

        DynamicObject second = round(1, "C", 2000L);
        round(2, "D", 3000L);
        list.select(second.getPkValue());
        // Round 2 now follows round 1, so unaudit on round 1 is refused and it stays C.
        list.invokeOperation("unaudit");
        assertEquals("C", stored(LIST, second.getPkValue()).getString("billstatus"));
    }

    @Test
    void invitationLetterOpensForTheNewestOnlineRoundBeforeItsDeadlineOnce() {
        DynamicObject first = round(0, "C", 1000L);
        first.set("openonlinesynergy", true);
        // The round is online and its quote deadline is one hour ahead.
        first.set("offerstoptime", new Date(System.currentTimeMillis() + 3600000L));
        SaveServiceHelper.save(new DynamicObject[]{first});
        grant("SWTP002", org.getPkValue(), LIST);
        grant("SWTP003", org.getPkValue(), LIST);
        ListView list = list(first.getPkValue());
        list.invokeOperation("lookletters");
        // With no letter stored yet, viewing letters opens nothing.
        assertNull(list.getShownForm());
        list.invokeOperation("releaseletters");
        FormView letter = list.getShownForm();
        assertEquals("bid_negotiate_invite", letter.getFormShowParameter().getFormId());
        // The letter form is tied to the round through the bustalkid parameter.
        assertEquals(first.getPkValue().toString(), String.valueOf((Object) letter.getFormShowParameter().getCustomParam("bustalkid")));

        // Once a letter for the round exists, viewing opens the letter list, and a second release
        // only adds a notification instead of opening a form.
        record("bid_negotiate_invite", "bustalkid", first.getPkValue());
        list.invokeOperation("lookletters");
        assertEquals("bid_negotiate_invite", ((ListView) list.getShownForm()).getBillFormId());
        int shown = list.getNotifications().size();
        list.invokeOperation("releaseletters");
        assertEquals(shown + 1, list.getNotifications().size());
    }

    @Test
    void theDeadlineOfTheNewestOnlineRoundIsMovedThroughItsDialog() {
        // The old deadline is one day ahead on a whole second, and the new one is 48 hours after
        // it.
        Date oldStop = new Date((System.currentTimeMillis() / 1000 + 24 * 3600) * 1000);
        Date newStop = new Date(oldStop.getTime() + 48 * 3600000L);
        DynamicObject first = round(0, "C", 1000L);
        first.set("openonlinesynergy", true);
        first.set("offerstoptime", oldStop);
        SaveServiceHelper.save(new DynamicObject[]{first});
        ListView list = list(first.getPkValue());
        list.invokeOperation("setstoptime");
        // Without the permission no dialog opens.
        assertNull(list.getShownForm());
        grant("SWTP001", org.getPkValue(), LIST);
        list.invokeOperation("setstoptime");
        FormView dialog = list.getShownForm();
        assertEquals("bid_setstoptime", dialog.getFormShowParameter().getFormId());
        dialog.getModel().setValue("newstoptime", newStop);
        dialog.<Button>getControl("btnok").click();
        // Confirming the dialog stores the new deadline on the round and posts a notification with
        // a fixed leading text.
        assertEquals(newStop, stored(LIST, first.getPkValue()).getDate("offerstoptime"));
        assertTrue(list.getNotifications().get(list.getNotifications().size() - 1).startsWith("报价截止时间成功调整为"));

        DynamicObject second = round(1, "C", 2000L);
        second.set("openonlinesynergy", true);
        second.set("offerstoptime", newStop);
        SaveServiceHelper.save(new DynamicObject[]{second});
        int shown = list.getNotifications().size();
        // A newer online round now exists and the first round is still selected, so moving the
        // deadline only posts a notification and the earlier dialog stays shown.
        list.invokeOperation("setstoptime");
        assertEquals(shown + 1, list.getNotifications().size());
        assertEquals(dialog, list.getShownForm());
    }

    @Test
    void negotiatingAnOnlineRoundBeforeItsDeadlineOrOneBeingAuditedOpensItReadOnly() {
        DynamicObject first = round(0, "C", 1000L);
        first.set("openonlinesynergy", true);
        first.set("offerstoptime", new Date(System.currentTimeMillis() + 24 * 3600000L));
        SaveServiceHelper.save(new DynamicObject[]{first});
        grant("QXX0294", org.getPkValue(), LIST);
        ListView list = list(first.getPkValue());
        // The round is online and before its deadline, so judging opens it read-only in VIEW with
        // status C instead of creating a next round.
        list.invokeOperation("judge");
        FormView bill = list.getShownForm();
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("C", bill.getModel().getValue("billstatus"));
        assertEquals(1, rounds().length);

        DynamicObject auditing = round(1, "I", 2000L);
        list.select(auditing.getPkValue());
        list.invokeOperation("judge");
        bill = list.getShownForm();
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("I", bill.getModel().getValue("billstatus"));
    }
}
