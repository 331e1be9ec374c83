/*
 * Tests the tender announcement list ("bid_project_announcement") opened for one project through
 * the projectPkid and parentType parameters. It covers which announcements the list shows and the
 * rules for release, revoke, delete, submit and the title hyperlink. Announcements are created
 * with a bill status, a publish status of "0" or "L", an optional sign-up deadline, the org and
 * the project key as a string. Supplier sign-up entries point at an announcement. Results are read
 * back from stored records, notifications and confirm dialogs.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidProjectAnnouncementListUITest {

    private static final String LIST = "bid_project_announcement";
    /**
     * One day in milliseconds (86,400,000). It is added to or subtracted from the current time to
     * make a sign-up deadline in the future or the past.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private DynamicObject org;
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        project = record("bid_project", "name", "P1", "org", org);
    }

    private DynamicObject announcement(String title, String billStatus, String publishStatus, Date signEnd) {
        // The project is referenced by its primary key as a string, and the list is expected to
        // match it against the projectPkid parameter.
        return record(LIST, "annotitle", title, "annotype", "bidproject", "bidproject", project.getPkValue().toString(),
                "billstatus", billStatus, "publishstatus", publishStatus, "signendtime", signEnd, "org", org,
                "publishdate", new Date());
    }

    /**
     * With no arguments, nothing is selected; the hyperlink tests use that form.
     */
    private ListView list(Object... selected) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(LIST, false);
        parameter.setCustomParam("projectPkid", project.getPkValue());
        parameter.setCustomParam("parentType", "bidproject");
        ListView list = open(parameter);
        list.select(selected);
        return list;
    }

    @Test
    void listsTheProjectsTenderAnnouncementsOnly() {
        announcement("Mine", "A", "0", null);
        DynamicObject other = record("bid_project", "name", "P2");
        record(LIST, "annotitle", "Other project", "annotype", "bidproject", "bidproject", other.getPkValue().toString());
        record("bid_decisionannouncement", "annotitle", "Award", "annotype", "decision",
                "bidproject", project.getPkValue().toString());
        List<String> titles = list().getRows().stream().map(r -> r.getString("annotitle")).collect(Collectors.toList());
        assertEquals(Arrays.asList("Mine"), titles);
    }

    @Test
    void releasingAnAuditedAnnouncementPublishesItAndClearsSignUpsToEarlierOnes() {
        DynamicObject earlier = announcement("Old", "C", "0", null);
        DynamicObject anno = announcement("New", "C", "0", new Date(System.currentTimeMillis() + DAY));
        record("ten_supplierenrollentry", "announcement", earlier.getPkValue());
        record("ten_supplierenrollentry", "announcement", anno.getPkValue());

        ListView list = list(anno.getPkValue());
        list.invokeOperation("release");

        DynamicObject released = stored("bid_announcement", anno.getPkValue());
        assertEquals("L", released.getString("publishstatus"));
        assertEquals("发布招标公告成功。", list.getNotifications().get(0));
        assertTrue(QueryServiceHelper.exists("ten_supplierenrollentry",
                new QFilter[]{new QFilter("announcement", "=", anno.getPkValue())}));
        assertTrue(!QueryServiceHelper.exists("ten_supplierenrollentry",
                new QFilter[]{new QFilter("announcement", "=", earlier.getPkValue())}));
    }

    @Test
    void onlyAnAuditedUnreleasedAnnouncementIsReleased() {
        DynamicObject saved = announcement("Saved", "A", "0", null);
        DynamicObject released = announcement("Released", "C", "L", null);

        ListView list = list(saved.getPkValue());
        list.invokeOperation("release");
        assertEquals("该公告不处于审核状态，无法发布。", list.getNotifications().get(0));
        assertEquals("0", stored(LIST, saved.getPkValue()).getString("publishstatus"));

        list = list(released.getPkValue());
        list.invokeOperation("release");
        assertEquals("当前公告已经发布，如需重新发布请点击撤销发布。", list.getNotifications().get(0));
    }

    @Test
    void revokingAfterConfirmReturnsTheAnnouncementToSaved() {
        DynamicObject anno = announcement("New", "C", "L", new Date(System.currentTimeMillis() + DAY));
        ListView list = list(anno.getPkValue());
        list.invokeOperation("revokeanno");
        assertNotNull(list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.Yes);

        DynamicObject revoked = stored(LIST, anno.getPkValue());
        assertEquals("A", revoked.getString("billstatus"));
        assertEquals("0", revoked.getString("publishstatus"));
        assertEquals("撤销招标公告成功。", list.getNotifications().get(0));
    }

    @Test
    void revokeIsRefusedOnceSuppliersSignedUpOrTheDeadlinePassed() {
        DynamicObject signedUp = announcement("Signed", "C", "L", new Date(System.currentTimeMillis() + DAY));
        record("ten_supplierenrollentry", "announcement", signedUp.getPkValue());
        ListView list = list(signedUp.getPkValue());
        list.invokeOperation("revokeanno");
        assertEquals("已有报名供应商，不允许撤销招标公告。", list.getNotifications().get(0));
        assertNull(list.getConfirmMessage());

        DynamicObject expired = announcement("Expired", "C", "L", new Date(System.currentTimeMillis() - DAY));
        list = list(expired.getPkValue());
        list.invokeOperation("revokeanno");
        assertEquals("该立项的”投标报名截止时间“已过期，不允许撤销。", list.getNotifications().get(0));
        assertEquals("L", stored(LIST, expired.getPkValue()).getString("publishstatus"));
    }

    @Test
    void onlyASavedAnnouncementIsDeletedAfterConfirm() {
        DynamicObject audited = announcement("Audited", "C", "0", null);
        ListView list = list(audited.getPkValue());
        list.invokeOperation("deleteop");
        assertEquals("非暂存状态，不能删除。", list.getNotifications().get(0));

        DynamicObject saved = announcement("Saved", "A", "0", null);
        list = list(saved.getPkValue());
        list.invokeOperation("deleteop");
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(stored("bid_announcement", saved.getPkValue()));
        assertNotNull(stored("bid_announcement", audited.getPkValue()));
    }

    @Test
    void submitNeedsAFutureSignUpDeadline() {
        DynamicObject none = announcement("None", "A", "0", null);
        ListView list = list(none.getPkValue());
        list.invokeOperation("submit");
        assertEquals("“报名截止时间”不能为空，请在立项调整中设置。", list.getNotifications().get(0));
        assertEquals("A", stored(LIST, none.getPkValue()).getString("billstatus"));

        DynamicObject past = announcement("Past", "A", "0", new Date(System.currentTimeMillis() - DAY));
        list = list(past.getPkValue());
        list.invokeOperation("submit");
        assertEquals("“报名截止时间”早于当前时间，不允许提交。", list.getNotifications().get(0));

        DynamicObject future = announcement("Future", "A", "0", new Date(System.currentTimeMillis() + DAY));
        list = list(future.getPkValue());
        list.invokeOperation("submit");
        assertEquals("B", stored(LIST, future.getPkValue()).getString("billstatus"));
    }

    @Test
    void theTitleOpensOnlyWithTheViewPermission() {
        DynamicObject anno = announcement("New", "C", "0", null);
        ListView list = list();
        list.clickHyperLink("annotitle", anno.getPkValue());
        assertEquals("没有招标公告查看的功能权限。", list.getNotifications().get(0));
        assertNull(list.getShownForm());

        grant("QXX0001", org.getPkValue(), LIST);
        list.clickHyperLink("annotitle", anno.getPkValue());
        FormView bill = list.getShownForm();
        assertEquals("New", bill.getModel().getValue("annotitle"));
    }

    @Test
    void theTitleOfAVoidedAnnouncementOpensItReadOnly() {
        DynamicObject voided = announcement("Voided", "X", "0", null);
        grant("QXX0001", org.getPkValue(), LIST);
        ListView list = list();
        list.clickHyperLink("annotitle", voided.getPkValue());
        FormView bill = list.getShownForm();
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals("Voided", bill.getModel().getValue("annotitle"));
    }
}
