/*
 * Tests the negotiation invitation list of one business talk: which rows it lists and how its
 * operations respond to permissions, status, quote deadline, open bid openings and workflow. setUp
 * stores an org, a project and an audited business talk. invite() stores invitations under that
 * talk, and list() opens the list filtered by the talk's id with the given rows selected, so each
 * operation acts on the selection.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.scm.bid.formplugin.TestHost;

class NegotiateInviteListUITest {

    private static final String LIST = "bid_negotiate_invite";
    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000. The long literal keeps the
     * arithmetic in long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject bustalk;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        project = record("bid_project", "billno", "ZB001", "org", org);
        bustalk = record("bid_bustalk", "bidproject", project, "billstatus", "C");
    }

    private DynamicObject invite(String status, Date offerStop) {
        return record(LIST, "billno", "YY" + status, "bustalkid", bustalk.getPkValue(), "bidproject", project,
                "org", org, "status", status, "offerstoptime", offerStop);
    }

    private ListView list(Object... selected) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(LIST, false);
        // The talk's id is passed as a custom parameter, and the list shows only invitations of
        // that talk.
        parameter.setCustomParam("bustalkid", bustalk.getPkValue());
        ListView list = open(parameter);
        // Operations invoked afterwards act on these selected primary keys.
        list.select(selected);
        return list;
    }

    @Test
    void listsTheInvitationsOfItsBusinessTalk() {
        invite("A", null);
        DynamicObject otherTalk = record("bid_bustalk", "bidproject", project);
        // An invitation of another talk of the same project must not be listed.
        record(LIST, "billno", "Other", "bustalkid", otherTalk.getPkValue());
        List<String> numbers = list().getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertEquals(Arrays.asList("YYA"), numbers);
    }

    @Test
    void publishingNeedsThePermission() {
        DynamicObject invite = invite("C", new Date(System.currentTimeMillis() + DAY));
        ListView list = list(invite.getPkValue());
        list.invokeOperation("publish");
        // Without the grant, publishing is refused with a message naming the invitation and the
        // publish permission.
        assertTrue(list.getNotifications().get(0).startsWith("没有“商务谈判邀约函”的“发布”功能权限"));

        grant("SWTP004", org.getPkValue(), LIST);
        list.invokeOperation("publish");
        // After granting the permission, publishing raises no further message, so the count stays
        // at the first refusal.
        assertEquals(1, list.getNotifications().size());
    }

    @Test
    void aFailedInvitationRefusesItsOperations() {
        DynamicObject failed = invite("X", new Date(System.currentTimeMillis() + DAY));
        ListView list = list(failed.getPkValue());
        list.invokeOperation("submit");
        // Status X is refused as a failed bid before the submit operation does anything else.
        assertEquals("状态处于流标，不允许进行此操作。", list.getNotifications().get(0));
    }

    @Test
    void savingNeedsAFutureQuoteDeadlineAndNoUnopenedBidOpening() {
        ListView list = list(invite("A", null).getPkValue());
        list.invokeOperation("save");
        // Each save is checked against a fresh invitation. A missing quote deadline is refused
        // first.
        assertEquals("报价截止时间不能为空。", list.getNotifications().get(0));

        list = list(invite("A", new Date(System.currentTimeMillis() - DAY)).getPkValue());
        // A deadline one day in the past is refused by comparison with the server time.
        list.invokeOperation("save");
        assertEquals("报价截止时间不能晚于服务器时间。", list.getNotifications().get(0));

        // The project now has a bid opening with status C. The test expects it to count as not yet
        // opened, which blocks saving even with a valid future deadline.
        record("bid_bidopen", "bidproject", project, "billstatus", "C");
        list = list(invite("A", new Date(System.currentTimeMillis() + DAY)).getPkValue());
        list.invokeOperation("save");
        assertEquals("存在未开标的开标单，请完成后再进行操作。", list.getNotifications().get(0));
    }

    @Test
    void submitAndAuditAuditsTheInvitationAndResetsItsPublishing() {
        grant("SWTP006", org.getPkValue(), LIST);
        DynamicObject invite = invite("A", new Date(System.currentTimeMillis() + DAY));
        list(invite.getPkValue()).invokeOperation("submitandaudit");
        DynamicObject stored = stored(LIST, invite.getPkValue());
        assertEquals("C", stored.getString("status"));
        // Submit and audit leaves the invitation audited (C) with its publish status reset to 0.
        assertEquals("0", stored.getString("publishstatus"));
    }

    @Test
    void submitAndAuditIsRefusedWhileAWorkflowIsEnabled() {
        grant("SWTP006", org.getPkValue(), LIST);
        record("wf_model", "key", "wf1", "entrabill", LIST, "publish", true, "discard", false);
        // The published, not-discarded model and the enabled definition share a key and the
        // invitation entity, so a workflow counts as enabled for this bill.
        record("wf_processdefinition", "key", "wf1", "entrabill", LIST, "enable", "enable");
        ListView list = list(invite("A", new Date(System.currentTimeMillis() + DAY)).getPkValue());
        list.invokeOperation("submitandaudit");
        assertEquals("当前单据已启用工作流，不允许提交并审核。", list.getNotifications().get(0));
    }
}
