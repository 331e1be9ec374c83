/*
 * Tests the operations of the bid project list. These are invalidation, unaudit, adjustment,
 * submit, new and delete, the current-step link, and publishing announcements or invitations. Each
 * operation is checked against permissions and related bills. Each test clears the store, records
 * a head-office organisation with a fixed id, and builds projects through a helper that sets the
 * process flags. Operations run on the selected row. Notifications pile up in order, so later
 * checks read higher indexes, and the bills each operation opens are reached through getShownForm.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidProjectListUITest {

    /**
     * Id of the head-office organisation. Grants, the org filter and the project records all use
     * this same value.
     */
    private static final long ORG = 100000L;

    private long user;

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // The current request user's id, parsed to a long so it can be used as a bos_user id and
        // as a member.
        user = Long.parseLong(RequestContext.get().getUserId());
        org = record("bos_org", "id", ORG, "name", "Head office");
    }

    private ListView projectList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_project");
        return open(parameter);
    }

    /**
     * Records a project with the given status under the head-office organisation. The number is
     * "P-" + name, and the process flags are fixed, with only bidproject and biddecision turned
     * on.
     */
    private DynamicObject project(String name, String status) {
        return record("bid_project", "billno", "P-" + name, "name", name, "billstatus", status, "org", org,
                "bidproject", true, "supplierinvitation", false, "biddocument", false, "bidpublish", false,
                "bidopen", false, "bidevaluation", false, "bidbustalk", false, "biddecision", true,
                "bidanswerquestion", false, "clarificaiton", false, "bidbottommake", false, "isseparatedoc", false);
    }

    @Test
    void invalidAsksThenOpensTheCancelBill() {
        grant("QXX0044", ORG, "bid_project");
        DynamicObject project = project("Road", "C");
        ListView list = projectList();
        list.select(project.getPkValue());

        list.invokeOperation("invalid");
        // Invalidation first asks for confirmation, and only a Yes answer goes on.
        assertTrue(list.getConfirmMessage().startsWith("流标后本次立项所有业务单据都将变为流标状态"));
        list.answerConfirm(MessageBoxResult.Yes);

        FormView cancel = list.getShownForm();
        assertEquals("bid_projectcancel", cancel.getFormShowParameter().getFormId());
        // The key is compared through Number.longValue, so the test passes whatever numeric type
        // the custom parameter holds.
        assertEquals(project.getPkValue(), ((Number) cancel.getFormShowParameter().getCustomParam("bidProjectId")).longValue());

        list.invokeOperation("invalidcored");
        // invalidcored opens a list of cancel bills instead of a single bill.
        assertEquals("bid_projectcancel", ((ListShowParameter) list.getShownForm().getFormShowParameter()).getBillFormId());
    }

    @Test
    void invalidIsRefusedOnceTheProjectIsAwardedOrWithoutPermission() {
        DynamicObject project = project("Road", "C");
        ListView list = projectList();
        list.select(project.getPkValue());
        list.invokeOperation("invalid");
        // With no grant, invalidation stops at the permission check.
        assertEquals("没流标的权限,请联系管理员。", list.getNotifications().get(0));

        record("bid_decision", "bidproject", project.getPkValue(), "billstatus", "C");
        list.invokeOperation("invalid");
        // Once an audited decision bill exists for the project, the second attempt is refused with
        // a different message and no confirmation is raised.
        assertEquals("招标项已定标，不允许流标。", list.getNotifications().get(1));
        assertNull(list.getConfirmMessage());
    }

    @Test
    void unauditIsRefusedWhileAnAdjustmentIsOpen() {
        DynamicObject project = project("Road", "C");
        // The open adjustment record is linked to the project only by its name, "Road".
        record("bid_adjustmentrecord", "name", "Road", "entitytypeid", "bid_adjustmentrecord", "billstatus", "A");
        ListView list = projectList();
        list.select(project.getPkValue());

        list.invokeOperation("unaudit");
        assertEquals("存在未审核的立项调整单，不允许反审核。", list.getNotifications().get(0));
        // The refused unaudit leaves the stored status at C.
        assertEquals("C", TestHost.stored("bid_project", project.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditDropsTheDraftAnnouncementButNotAReleasedOne() {
        DynamicObject road = project("Road", "C");
        // Road has a draft announcement in status A, and Port has one in status L. Only Road's
        // unaudit goes through.
        DynamicObject draft = record("bid_project_announcement", "bidproject", road, "annotype", "bidproject",
                "billstatus", "A");
        DynamicObject port = project("Port", "C");
        record("bid_project_announcement", "bidproject", port, "annotype", "bidproject", "billstatus", "L");
        ListView list = projectList();

        list.select(port.getPkValue());
        list.invokeOperation("unaudit");
        assertEquals("该立项已发布招标公告，不允许反审核。", list.getNotifications().get(0));
        assertEquals("C", TestHost.stored("bid_project", port.getPkValue()).getString("billstatus"));

        list.select(road.getPkValue());
        list.invokeOperation("unaudit");
        assertEquals("A", TestHost.stored("bid_project", road.getPkValue()).getString("billstatus"));
        // A successful unaudit returns Road to A and deletes its draft announcement.
        assertNull(TestHost.stored("bid_project_announcement", draft.getPkValue()));
    }

    @Test
    void adjustOpensTheAdjustmentOfAnAuditedProject() {
        // Records a numbering rule for adjustment records before an adjustment is opened.
        record("bos_coderule", "entity", "bid_adjustmentrecord", "prefix", "ADJ");
        DynamicObject project = project("Road", "C");
        ListView list = projectList();
        list.select(project.getPkValue());

        list.invokeOperation("record");
        // Before any adjustment exists, the record command shows a notification instead of a list.
        assertEquals("暂无调整记录", list.getNotifications().get(0));

        list.invokeOperation("adjustprojects");
        BillShowParameter shown = (BillShowParameter) list.getShownForm().getFormShowParameter();
        assertEquals("bid_projectadjust", shown.getFormId());
        // The adjustment form opens on the project's own key.
        assertEquals(project.getPkValue(), shown.getPkId());

        record("bid_adjustmentrecord", "projectid", project.getPkValue(), "name", "Road", "billstatus", "A");
        list.invokeOperation("adjustprojects");
        // An unaudited adjustment for the project blocks a new one, and the record command then
        // opens the adjustment list.
        assertEquals("已有未审核的立项调整单，请先提交审核。", list.getNotifications().get(1));
        list.invokeOperation("record");
        assertEquals("bid_adjustmentrecord", ((ListShowParameter) list.getShownForm().getFormShowParameter()).getBillFormId());
    }

    @Test
    void submitRefusesTheSameMaterialTwiceInASection() {
        DynamicObject material = record("bd_material", "number", "M-1");
        DynamicObject project = project("Road", "A");
        // One section and two entries with the same material and description. This is the case
        // that is refused outright.
        project.set("bidtype", 1);
        project.set("enablemultisection", false);
        DynamicObject section = row(project, "bidsection", "sectionname", "S1");
        row(section, "projectentry", "materialid", material, "materialdes", "pipe");
        row(section, "projectentry", "materialid", material, "materialdes", "pipe");
        SaveServiceHelper.save(new DynamicObject[]{project});
        ListView list = projectList();
        list.select(project.getPkValue());

        list.invokeOperation("submit");
        assertEquals("存在重复的”产品编码“ +”产品描述“,不允许提交。", list.getNotifications().get(0));
        // The refusal leaves the project saved, in status A.
        assertEquals("A", TestHost.stored("bid_project", project.getPkValue()).getString("billstatus"));

        // The same number with another description asks first; Yes submits.
        DynamicObject stored = TestHost.stored("bid_project", project.getPkValue());
        stored.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("projectentry").get(1)
                .set("materialdes", "valve");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        list.invokeOperation("submit");
        // A duplicate code only asks for confirmation, and the status does not change until the
        // answer is given.
        assertEquals("存在重复的“产品编码 ”,请确认是否提交?", list.getConfirmMessage());
        assertEquals("A", TestHost.stored("bid_project", project.getPkValue()).getString("billstatus"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", TestHost.stored("bid_project", project.getPkValue()).getString("billstatus"));
    }

    @Test
    void listShowsAMembersProjectsOfTheChosenOrgAndKeepsTheirPurchaseProjects() {
        DynamicObject other = record("bos_org", "name", "Branch");
        DynamicObject me = record("bos_user", "id", user, "name", "Me");
        DynamicObject mine = project("Road", "C");
        DynamicObject section = row(mine, "bidsection", "sectionname", "S1");
        row(section, "projectentry", "purentryproject", record("bid_purproject", "fullname", "Ring road"));
        row(section, "projectentry", "purentryproject", record("bid_purproject", "fullname", "Bypass"));
        row(mine, "memberentity", "user", me, "respbusiness", "01,05");
        SaveServiceHelper.save(new DynamicObject[]{mine});
        DynamicObject entrusted = record("bid_project", "name", "Port", "org", other, "entrustmentorgunit", org);
        row(entrusted, "memberentity", "user", me, "respbusiness", "01");
        SaveServiceHelper.save(new DynamicObject[]{entrusted});
        DynamicObject notMine = project("Bridge", "C");
        row(notMine, "memberentity", "user", me, "respbusiness", "05");
        SaveServiceHelper.save(new DynamicObject[]{notMine});

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_project");
        // The list is narrowed to the Head office organisation by name.
        parameter.getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter("org.name", "=", "Head office"));
        ListView list = open(parameter);
        java.util.List<String> names = new java.util.ArrayList<>();
        list.getRows().forEach(r -> names.add(r.getString("name")));
        java.util.Collections.sort(names);
        // Road and Port are listed, including Port, which belongs to another org and is entrusted
        // to Head office. Bridge, whose member has only duty 05, is left out.
        assertEquals(java.util.Arrays.asList("Port", "Road"), names);
        // Opening the list stores the project's purchase project names, joined by commas in entry
        // order.
        assertEquals("Ring road,Bypass", TestHost.stored("bid_project", mine.getPkValue()).getString("purprojectset"));
    }

    @Test
    void currentStepLinkOpensTheProcessMap() {
        DynamicObject project = project("Road", "C");
        ListView list = projectList();
        // Clicking the current-step cell opens the process map for that row.
        list.clickHyperLink("currentstep", project.getPkValue());
        FormView map = list.getShownForm();
        assertEquals("bid_projectprocess", map.getFormShowParameter().getFormId());
        assertEquals(project.getPkValue(), ((Number) map.getFormShowParameter().getCustomParam("bidProjectId")).longValue());
    }

    @Test
    void newNeedsAnOrgAndThePermissionToAdd() {
        ListView list = projectList();
        list.invokeOperation("new");
        // With no organisation in the org.id control filter, new is refused.
        assertEquals("请先选择一个采购组织。", list.getNotifications().get(0));

        list.getControlFilters().getFilter("org.id").add(ORG);
        list.invokeOperation("new");
        assertEquals("当前用户没有招标立项的新增权限。", list.getNotifications().get(1));

        grant("QXX0002", ORG, "bid_project");
        list.invokeOperation("new");
        // With the org chosen and the add permission granted, new adds no third notification.
        assertEquals(2, list.getNotifications().size());

        DynamicObject project = project("Road", "A");
        list.select(project.getPkValue());
        grant("QXX0004", ORG, "bid_project");
        list.invokeOperation("delete");
        // The QXX0004 grant alone is not enough to delete, and the refusal names the query
        // permission.
        assertEquals("当前用户没有招标立项的查询权限。", list.getNotifications().get(2));
        grant("QXX0001", ORG, "bid_project");
        list.invokeOperation("delete");
        // After QXX0001 is also granted, delete removes the stored project.
        assertNull(TestHost.stored("bid_project", project.getPkValue()));
    }

    @Test
    void aNewGoodsProjectSavedOnItsFormIsSubmittedFromTheList() {
        grant("QXX0002", ORG, "bid_project");
        ListView list = projectList();
        list.getControlFilters().getFilter("org.id").add(ORG);
        list.invokeOperation("new");
        FormView form = list.getShownForm();
        form.getModel().setValue("name", "Road");
        // Bid type is set as the string "1", and one section row gets a name before saving.
        form.getModel().setValue("bidtype", "1");
        form.getModel().setValue("sectionname", "S1", form.getModel().createNewEntryRow("bidsection"));
        form.invokeOperation("save");
        Object pk = form.getModel().getDataEntity().getPkValue();

        list.select(pk);
        list.invokeOperation("submit");
        // Submitting the saved project from the list moves it to status B.
        assertEquals("B", TestHost.stored("bid_project", pk).getString("billstatus"));
    }

    @Test
    void announcementsAreForAuditedPublicBiddingAndInvitationsForTheOthers() {
        grant("QXX0114", ORG, "bid_project");
        DynamicObject project = project("Road", "C");
        // The bid mode is not open tender, so announcements are refused. The only supplier row is
        // already SENT, so there is no one left to invite.
        project.set("bidmode", record("bid_bidmode", "opentenderflag", false));
        project.set("supplierinvitation", true);
        DynamicObject roll = row(project, "bidrollsection", "sectionname", "S1");
        row(roll, "supplierentry", "invitationstatus", "SENT");
        SaveServiceHelper.save(new DynamicObject[]{project});
        ListView list = projectList();
        list.getControlFilters().getFilter("org.id").add(ORG);
        list.select(project.getPkValue());

        list.invokeOperation("addnewannouncement");
        assertEquals("您选择的记录非公开招标，不允许发布招标公告。", list.getNotifications().get(0));

        list.invokeOperation("publishinvitation");
        assertEquals("无待邀请的供应商，不允许发送邀请函。", list.getNotifications().get(1));

        record("bid_bidpublish", "bidproject", project, "billstatus", "B");
        list.invokeOperation("publishinvitation");
        // Once a submitted publish bill exists, the invitation refusal gives the
        // follow-up-business message instead of the no-supplier one, and no form is opened.
        assertEquals("当前记录已发生后续业务，不允许发送邀请函。", list.getNotifications().get(2));
        assertNull(list.getShownForm());
    }
}
