/*
 * Tests the project process map, which shows one node per enabled step with a status label, an
 * icon and a plan date. Each step is judged by its bill's status and the step's planned time.
 * Clicking the project node opens the bid center for a member who has the right duties and
 * permissions, and refuses everyone else. Each test clears the store and builds an audited project
 * with publish and open enabled. Its publish is planned ten days ahead and its opening two days in
 * the past.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidProjectProcessUITest {

    /**
     * One day in milliseconds, kept long so that multiples such as 10 * DAY stay in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private long user;

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        user = Long.parseLong(RequestContext.get().getUserId());
        org = record("bos_org", "id", 100000L, "name", "Head office");
    }

    private DynamicObject project() {
        Date now = new Date();
        // Supplier invitation is off, while publish and open are on. The planned publish date is
        // 10 days ahead, and the planned open time was 2 days ago.
        return record("bid_project", "name", "Road", "billstatus", "C", "org", org, "createtime", now,
                "modifytime", now, "auditdate", now, "supplierinvitation", false, "bidpublish", true, "bidopen", true,
                "bidpublishdate", new Date(now.getTime() + 10 * DAY), "bidopentime", new Date(now.getTime() - 2 * DAY));
    }

    /**
     * Opens the process map for a project, passing its key as the bidProjectId custom parameter.
     */
    private FormView processMap(Object projectId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_projectprocess");
        parameter.setCustomParam("bidProjectId", projectId);
        return open(parameter);
    }

    @Test
    void mapShowsEachEnabledNodeByItsBill() {
        DynamicObject project = project();
        Date now = new Date();
        record("bid_bidpublish", "bidproject", project, "billstatus", "P", "createtime", now, "modifytime", now,
                "auditdate", now);
        record("bid_bidopen", "bidproject", project, "billstatus", "A", "createtime", now, "modifytime", now);

        FormView map = processMap(project.getPkValue());
        // The node for one step is hidden, and the publish node is shown.
        assertFalse(map.isVisible("panel4gfrw"));
        assertTrue(map.isVisible("panel4fb"));
        // The audited project node shows as completed.
        assertEquals("已完成", map.<Label>getControl("status4zblx").getText());
        // A publish bill in status P counts as completed and gets the success icon.
        assertEquals("已完成", map.<Label>getControl("status4fb").getText());
        assertEquals("icons/pc/state/success_28_28.png", map.<Image>getControl("image4fb").getUrl());
        // The opening is running two days after its planned time: late.
        assertEquals("进行中", map.<Label>getControl("status4kb").getText());
        assertEquals("icons/pc/state/delay_progressed.png", map.<Image>getControl("image4kb").getUrl());
    }

    @Test
    void aStepWithoutABillYetShowsNotStartedWithItsPlanDate() {
        DynamicObject project = project();
        FormView map = processMap(project.getPkValue());
        // With no publish bill, the step shows not started and its planned date in yyyy-MM-dd
        // form.
        assertEquals("未开始", map.<Label>getControl("status4fb").getText());
        assertEquals("计划日期：" + new SimpleDateFormat("yyyy-MM-dd").format(project.getDate("bidpublishdate")),
                map.<Label>getControl("planTime4fb").getText());
        // The opening step also has no bill, and its planned time has already passed, so it gets
        // the overdue not-started icon.
        assertEquals("icons/pc/state/delay_notstart.png", map.<Image>getControl("image4kb").getUrl());
    }

    @Test
    void clickOnTheProjectNodeOpensTheBidCenterForAMemberWithPermission() {
        DynamicObject project = project();
        // The current user is a non-director member with duty 01, and permissions are granted on
        // both the project and the bid center.
        DynamicObject member = row(project, "memberentity", "user", record("bos_user", "id", user, "name", "Me"),
                "respbusiness", "01", "isdirector", false);
        SaveServiceHelper.save(new DynamicObject[]{project});
        grant("QXX0001", 100000L, "bid_project");
        grant("QXX0001", 100000L, "bid_bidcenter");

        FormView map = processMap(project.getPkValue());
        map.<Image>getControl("image4zblx").click();
        // The bid center opens as a tab of the main page.
        FormView center = ((FormView) map.getParentView()).getShownForm();
        assertEquals("bid_bidcenter", center.getFormShowParameter().getFormId());
        assertEquals("bidproject", center.getFormShowParameter().getCustomParam("opKeyFromList"));
        assertTrue(map.isClosed());

        // With duty 05 instead of 01, the same click is refused.
        member.set("respbusiness", "05");
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView other = processMap(project.getPkValue());
        other.<Image>getControl("image4zblx").click();
        // The parent still shows the process map, so no bid center was opened.
        assertEquals("bid_projectprocess", ((FormView) other.getParentView()).getShownForm().getEntityId());
        assertEquals("当前用户没有招标立项的业务经办权，不允许查看。", other.getNotifications().get(0));
    }

    @Test
    void aMemberWithoutViewPermissionOnTheBasePriceIsStopped() {
        DynamicObject project = project();
        // Duty ",19," together with a base-price bill and only the bid center grant: viewing the
        // base-price node is refused.
        row(project, "memberentity", "user", record("bos_user", "id", user, "name", "Me"), "respbusiness", ",19,",
                "isdirector", false);
        SaveServiceHelper.save(new DynamicObject[]{project});
        record("bid_bottom_make", "bidproject", project, "billstatus", "A");
        grant("QXX0001", 100000L, "bid_bidcenter");

        FormView map = processMap(project.getPkValue());
        map.<Image>getControl("image4bdbz").click();
        assertEquals("当前用户没有标底编制的查看权限，不允许查看。", map.getNotifications().get(0));
        // The refusal leaves the map open.
        assertFalse(map.isClosed());
    }
}
