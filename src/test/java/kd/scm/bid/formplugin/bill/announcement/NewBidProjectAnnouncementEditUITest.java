/*
 * Tests the project announcement bill together with the bid_project record it belongs to. Changing
 * signendtime rewrites the deadline inside the announcement's content, and the saveproject
 * operation copies it to the project's enrolldeadline. A new value is cleared with a notification
 * when it falls after the project's planned publish date or before the announcement's publish
 * date. Other cases cover which buttons an audited announcement enables by its publish status, and
 * creating an announcement from the project list under org permissions, then reopening it by its
 * title link.
 */
package kd.scm.bid.formplugin.bill.announcement;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class NewBidProjectAnnouncementEditUITest {

    private static final String FORM = "bid_project_announcement";
    /**
     * One day in milliseconds (24 × 3600 × 1000).
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Matches the date layout written into the content, so expected text can be built the same
     * way.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Now, truncated to whole seconds, so that dates survive being formatted into content and
     * compared again.
     */
    private final Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // The project allows one day until the enrol deadline and five days until the planned
        // publish date, so a deadline at six days is out of range and one at one or two days is in
        // range.
        project = record("bid_project", "name", "P1", "enrolldeadline", new Date(now.getTime() + DAY),
                "planbidpublishdate1", new Date(now.getTime() + 5 * DAY));
    }

    /**
     * The content holds exactly the label and the formatted deadline, so after a change the whole
     * field can be compared with the expected text.
     */
    private FormView announcement(String billStatus, String publishStatus, Date signEnd) {
        DynamicObject anno = record(FORM, "annotype", "bidproject", "bidproject", project.getPkValue().toString(),
                "billstatus", billStatus, "publishstatus", publishStatus, "signendtime", signEnd,
                "publishdate", now, "content", "报名截止时间：" + FORMAT.format(signEnd));
        return open(bill(FORM, OperationStatus.EDIT, anno.getPkValue()));
    }

    @Test
    void aNewDeadlineIsWrittenIntoTheTextAndSavedToTheProject() {
        Date oldEnd = new Date(now.getTime() + DAY);
        Date newEnd = new Date(now.getTime() + 2 * DAY);
        FormView form = announcement("A", "0", oldEnd);
        form.getModel().setValue("signendtime", newEnd);
        // The content is rewritten as soon as the value changes, before any save.
        assertEquals("报名截止时间：" + FORMAT.format(newEnd), form.getModel().getValue("content"));

        form.invokeOperation("saveproject");
        assertEquals(newEnd, stored("bid_project", project.getPkValue()).getDate("enrolldeadline"));
    }

    @Test
    void aNewAnnouncementsDeadlineChangedBeforeItHasABodyIsSavedToTheProject() {
        // This opens a new announcement from custom parameters instead of a stored one, so the
        // form starts without content that the deadline could be written into.
        BillShowParameter parameter = bill(FORM, OperationStatus.ADDNEW, null);
        parameter.setCustomParam("pkid", project.getPkValue());
        parameter.setCustomParam("parentType", "bidproject");
        FormView form = open(parameter);
        Date newEnd = new Date(now.getTime() + 2 * DAY);
        form.getModel().setValue("signendtime", newEnd);

        // Even without a body to rewrite, saveproject must still carry the changed deadline to the
        // project.
        form.invokeOperation("saveproject");
        assertEquals(newEnd, stored("bid_project", project.getPkValue()).getDate("enrolldeadline"));
    }

    @Test
    void aDeadlineAfterALaterMilestoneOrBeforePublishingIsCleared() {
        FormView form = announcement("A", "0", new Date(now.getTime() + DAY));
        // Six days is after the planned publish date at five days, so the value is refused and
        // cleared.
        form.getModel().setValue("signendtime", new Date(now.getTime() + 6 * DAY));
        assertEquals("投标报名截止时间须早于等于计划发标日期。", form.getNotifications().get(0));
        assertNull(form.getModel().getValue("signendtime"));

        // One day before now is earlier than the publish date set to now in the helper, so the
        // value is refused again and the second notification is at index 1.
        form.getModel().setValue("signendtime", new Date(now.getTime() - DAY));
        assertEquals("投标报名截止时间必须晚于等于发布时间。", form.getNotifications().get(1));
        assertNull(form.getModel().getValue("signendtime"));
    }

    @Test
    void saveProjectNeedsADeadlineAndSubmitKeepsTheProjectsWhenThereIsNone() {
        FormView form = announcement("A", "0", new Date(now.getTime() + 2 * DAY));
        // With the deadline emptied, saveproject is refused with the not-empty message.
        form.getModel().setValue("signendtime", null);
        form.invokeOperation("saveproject");
        assertEquals("投标报名截止时间不允许为空。", form.getNotifications().get(0));

        form.invokeOperation("submit");
        // After submit, the stored enrol deadline still equals the value set in setUp, read from
        // the in-memory project.
        assertEquals(project.getDate("enrolldeadline"), stored("bid_project", project.getPkValue()).getDate("enrolldeadline"));
    }

    @Test
    void anAuditedAnnouncementOffersReleaseOrRevokeByItsPublishStatus() {
        // With billstatus C, publishstatus L disables submit and the title and enables revoke,
        // while publishstatus 0 does the reverse for submit and revoke.
        FormView released = announcement("C", "L", new Date(now.getTime() + DAY));
        assertFalse(released.isEnabled("bar_submit"));
        assertTrue(released.isEnabled("revokeanno"));
        assertFalse(released.isEnabled("annotitle"));

        FormView unreleased = announcement("C", "0", new Date(now.getTime() + DAY));
        assertTrue(unreleased.isEnabled("bar_submit"));
        assertFalse(unreleased.isEnabled("revokeanno"));
    }

    @Test
    void aNewAnnouncementFromTheProjectListHasNoBodyYetAndItsOrgOpensTheTitleLink() {
        // The org with id 100000 is the one the grants below and the list filter refer to.
        DynamicObject org = record("bos_org", "id", 100000L, "name", "Head office");
        project.set("org", org);
        project.set("billstatus", "C");
        project.set("bidmode", record("bid_bidmode", "opentenderflag", true));
        // The project gets the org, status C and a bid mode with opentenderflag set, and is saved
        // so the list query sees these values.
        SaveServiceHelper.save(new DynamicObject[]{project});
        grant("QXX0114", 100000L, "bid_project");
        grant("QXX0001", 100000L, FORM);
        ListShowParameter projects = ShowFormHelper.createShowListForm("bid_project", false);
        ListView projectList = open(projects);
        // The project list is limited to the granted org before the project is selected.
        projectList.getControlFilters().getFilter("org.id").add(100000L);
        projectList.select(project.getPkValue());
        projectList.invokeOperation("addnewannouncement");
        // The announcement opened from the project starts with empty content and takes its
        // deadline from the project's enrol deadline.
        FormView anno = projectList.getShownForm();
        assertEquals("", anno.getModel().getValue("content"));
        assertEquals(project.get("enrolldeadline"), anno.getModel().getValue("signendtime"));
        anno.invokeOperation("save");

        ListShowParameter annos = ShowFormHelper.createShowListForm(FORM, false);
        // The announcement list is opened for this project, so the saved announcement's title is
        // among its links.
        annos.setCustomParam("projectPkid", project.getPkValue());
        annos.setCustomParam("parentType", "bidproject");
        ListView list = open(annos);
        Object pk = anno.getModel().getDataEntity().getPkValue();
        list.clickHyperLink("annotitle", pk);
        // The title is built from the project name P1 followed by a fixed suffix, and the stored
        // announcement carries the project's org.
        assertEquals("P1招标公告", list.<FormView>getShownForm().getModel().getValue("annotitle"));
        assertEquals("Head office", stored(FORM, pk).getDynamicObject("org").getString("name"));
    }
}
