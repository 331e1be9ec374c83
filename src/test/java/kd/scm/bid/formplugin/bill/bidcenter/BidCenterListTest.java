/*
 * Tests the bid center list of projects for one org. setUp records two projects in that org: Mine,
 * with user 1001 as a member, publish and open bills, and a comma-wrapped current-step list, and
 * Theirs, with no members. Members see only their projects, while a role record for user 1001
 * shows all of them. The currentbillno column reports the newest bill of the current step and can
 * be filtered. The bidnew operation, the name link and the bidanswerquestion operation each check
 * a permission grant at the org before opening a form, and the center then opens the target bill
 * inside itself.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidCenterListTest {

    private static final String LIST = "bid_bidcenter";

    private DynamicObject org;
    private DynamicObject mine;
    private DynamicObject theirs;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        DynamicObject me = record("bos_user", "id", 1001L);
        // Step names are wrapped in commas, so each step in the list is bounded by commas.
        mine = record("bid_project", "name", "Mine", "org", org, "billstatus", "C",
                "currentstep", ",BidPublish,BidOpen,");
        // Only Mine has user 1001 as a member, and Theirs has no members at all.
        row(mine, "memberentity", "user", me, "respbusiness", "01");
        SaveServiceHelper.save(new DynamicObject[]{mine});
        theirs = record("bid_project", "name", "Theirs", "org", org, "billstatus", "C", "currentstep", ",BidProject,");
        record("bid_bidpublish", "bidproject", mine, "billstatus", "A", "createtime", new Date(1000L));
        // Two publish bills differ by createtime, so the newer one, created at 2000 with status P,
        // is the one the column should report.
        record("bid_bidpublish", "bidproject", mine, "billstatus", "P", "createtime", new Date(2000L));
        record("bid_bidopen", "bidproject", mine, "billstatus", "P", "createtime", new Date(1000L));
    }

    /**
     * Opens a fresh list limited to the org and selects the given project keys, if any.
     */
    private ListView list(Object... selected) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(LIST, false);
        ListView list = open(parameter);
        list.getControlFilters().getFilter("org.id").add(org.getPkValue());
        list.select(selected);
        return list;
    }

    @Test
    void aMemberSeesTheirProjectsWithEachCurrentStepsNewestStatus() {
        List<String> shown = list().getRows().stream().map(r -> r.getString("name") + ":" + r.getString("currentbillno"))
                .collect(Collectors.toList());
        // Without the role, only Mine is listed, with the step text and status of its newest bill.
        assertEquals(Arrays.asList("Mine:已确认发标 INP"), shown);

        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        // With the role record, both projects in the org are listed.
        assertEquals(2, list().getRows().size());
    }

    @Test
    void theStatusColumnFiltersByTheStatusesShown() {
        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        ListView list = list();
        // Rows are loaded once before the filter is added, so the second getRows runs the query
        // again with the status filter.
        list.getRows();
        ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("currentbillno", "in", Arrays.asList("INP")));
        List<String> shown = list.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
        // Only Mine has a bill in status INP, so only it remains.
        assertEquals(Arrays.asList("Mine"), shown);
    }

    @Test
    void aNewProjectNeedsTheNewPermissionAtTheChosenOrg() {
        ListView list = list();
        list.getRows();
        list.invokeOperation("bidnew");
        assertEquals("当前用户没有招标立项的新增权限。", list.getNotifications().get(0));
        // Without the grant, the refusal is the only outcome and no form opens.
        assertNull(list.getShownForm());

        grant("QXX0002", org.getPkValue(), "bid_project");
        list.invokeOperation("bidnew");
        FormView project = list.getShownForm();
        assertEquals("bid_project", project.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, project.getFormShowParameter().getStatus());
        // The chosen org is passed to the new project form as a string.
        assertEquals(org.getPkValue().toString(), project.getFormShowParameter().getCustomParam("org"));
    }

    @Test
    void aProjectSavedFromNewBidIsShownInTheList() {
        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        grant("QXX0002", org.getPkValue(), "bid_project");
        ListView list = list();
        list.getRows();
        list.invokeOperation("bidnew");
        FormView project = list.getShownForm();
        project.getModel().setValue("name", "New");
        project.invokeOperation("save");

        // After the new project is saved, the list reloads with it; the names are sorted because
        // the row order is not fixed.
        List<String> shown = list.getRows().stream().map(r -> r.getString("name")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("Mine", "New", "Theirs"), shown);
    }

    @Test
    void theNameOpensTheCenterOnlyForAMemberWithTheViewPermission() {
        ListView list = list();
        // Theirs has no member entry for the user, so the first refusal is about membership.
        list.clickHyperLink("name", theirs.getPkValue());
        assertEquals("当前用户没有招标立项的业务经办权限，不允许查看。", list.getNotifications().get(0));

        list.clickHyperLink("name", mine.getPkValue());
        // Mine passes the membership check but lacks the view grant; notifications accumulate, so
        // this one is at index 1.
        assertEquals("当前用户没有招标立项的查看权限。", list.getNotifications().get(1));
        assertNull(list.getShownForm());

        grant("QXX0001", org.getPkValue(), "bid_project");
        list.clickHyperLink("name", mine.getPkValue());
        FormView center = list.getShownForm();
        assertEquals("bid_bidcenter", center.getFormShowParameter().getFormId());
        assertEquals(mine.getPkValue(), ((BillShowParameter) center.getFormShowParameter()).getPkId());
        // With the grant, the center opens for the project's key and itself shows the project in
        // view mode.
        FormView project = center.getShownForm();
        assertEquals("bid_project", project.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, project.getFormShowParameter().getStatus());
    }

    @Test
    void answeringQuestionsAddsARecordOnceAndThenOpensItThroughTheCenter() {
        ListView list = list(mine.getPkValue());
        list.invokeOperation("bidanswerquestion");
        // With Mine selected and no grant, bidanswerquestion is refused.
        assertEquals("当前用户没有新增答疑修改记录的权限。", list.getNotifications().get(0));

        grant("QXX0002", org.getPkValue(), "bid_answerquestion_reco");
        list.invokeOperation("bidanswerquestion");
        // With the grant and no record yet, a new record form opens directly.
        FormView added = list.getShownForm();
        assertEquals("bid_answerquestion_reco", added.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, added.getFormShowParameter().getStatus());

        // Once a record exists for the project, the same operation opens the center instead, which
        // shows that record in edit mode rather than adding a second one.
        DynamicObject reco = record("bid_answerquestion_reco", "bidproject", mine, "billstatus", "A");
        list.invokeOperation("bidanswerquestion");
        FormView center = list.getShownForm();
        assertEquals("bid_bidcenter", center.getFormShowParameter().getFormId());
        FormView opened = center.getShownForm();
        assertEquals(reco.getPkValue(), ((BillShowParameter) opened.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.EDIT, opened.getFormShowParameter().getStatus());
    }
}
