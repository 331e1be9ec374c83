/*
 * Tests the announcement preview forms: tender and award announcements opened with custom
 * parameters, and the portal preview opened by notice id, which raises the read count. The apply
 * button sends a user with no partner record to log in and sends a partner user to registration.
 * Each test starts from an emptied TestHost store with one organisation and one project whose
 * enrolment deadline is two hours ahead. Forms are opened through TestHost.open, and the tests
 * check controls, model values, visibility, return data and notifications.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidProjectAnnouncementPreviewEditTest {

    /**
     * One hour in milliseconds. The long literal keeps products such as 2 * HOUR, added to
     * currentTimeMillis, in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        // Clears the store before each test, so record lookups and read counts are not affected by
        // earlier tests.
        TestHost.emptyStore();
        DynamicObject org = record("bos_org", "name", "Org A");
        // The enrolment deadline is set two hours ahead, which is 7200 seconds. The tender
        // countdown test measures its duration against this value.
        project = record("bid_project", "name", "P1", "org", org, "enrolldeadline",
                new Date(System.currentTimeMillis() + 2 * HOUR));
    }

    /**
     * Builds a plain form show parameter, copies every entry of params into its custom parameters,
     * and opens the form through TestHost.
     */
    private FormView preview(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        return open(parameter);
    }

    @Test
    void aTenderAnnouncementShowsItsTextWithFilesAndCountsDownToTheProjectsDeadline() {
        DynamicObject anno = record("bid_project_announcement", "annotitle", "T1");
        // Links the attachment to the announcement by its form id and primary key. The form id
        // matches the attachformid parameter, and the key is given as a string.
        record("bos_attachment", "formid", "bid_announcement", "pkid", anno.getPkValue().toString(),
                "panel", "attachmentpanel", "name", "scope.pdf", "url", "/files/scope.pdf");
        Map<String, Object> annomap = new HashMap<>();
        annomap.put("annotype", "bidproject");
        annomap.put("content", "<p>Tender</p>");
        annomap.put("pkvalue", anno.getPkValue());
        annomap.put("annotitle", "T1");
        Map<String, Object> params = new HashMap<>();
        params.put("annomap", annomap);
        params.put("attachformid", "bid_announcement");
        params.put("projectId", project.getPkValue());
        params.put("purtype", "Goods");

        FormView form = preview("bid_announcement_preview", params);
        String info = ((Html) form.getControl("info")).getConent();
        // The HTML starts with the announcement content and has the attachment's file name after
        // it.
        assertTrue(info.startsWith("<p>Tender</p>") && info.contains("scope.pdf"));
        assertEquals("T1", form.getModel().getValue("annocomment"));
        CountDown countdown = form.getControl("countdownap");
        // The duration is in seconds up to the project's enrolment deadline: 2 * 3600 = 7200 at
        // most. The lower bound of 7000 leaves room for time that passes between setUp and the
        // check.
        assertTrue(countdown.getDuration() > 7000 && countdown.getDuration() <= 7200);
        assertTrue(form.isVisible("countdownap"));
        assertFalse(form.isVisible("countdownapus"));
        // The apply button stays hidden because no isshowapply parameter is passed. The
        // partner-user test passes it and expects the button.
        assertFalse(form.isVisible("btnapply"));
    }

    @Test
    void anAwardAnnouncementShowsNoCountdown() {
        // The award announcement has a sign-up end time one hour ahead, yet no countdown is
        // expected.
        DynamicObject anno = record("bid_decisionannouncement", "annotitle", "W1", "annotype", "decision",
                "org", project.getDynamicObject("org"), "signendtime", new Date(System.currentTimeMillis() + HOUR));
        Map<String, Object> params = new HashMap<>();
        params.put("annotitle", "W1");
        params.put("readtimes", 3);
        params.put("pk", anno.getPkValue());
        FormView form = preview("bid_decisionanno_preview", params);
        // The read count comes from the readtimes parameter, not from the record, and is shown
        // with a label prefix.
        assertEquals("浏览次数: 3", form.getModel().getValue("readtimes"));
        // The organisation is reached through the announcement's org field, and its name is shown
        // with a prefix.
        assertEquals("招标单位: Org A", String.valueOf(form.getModel().getValue("org")));
        assertFalse(form.isVisible("countdownap"));
        assertFalse(form.isVisible("labelap"));
    }

    @Test
    void thePortalPreviewOfAnAnnouncementMadeOnTheFormCountsItsFirstRead() {
        BillShowParameter parameter = bill("bid_project_announcement", OperationStatus.ADDNEW, null);
        // The new announcement is tied to the project through the pkid and parentType parameters
        // before it is saved.
        parameter.setCustomParam("pkid", project.getPkValue());
        parameter.setCustomParam("parentType", "bidproject");
        FormView anno = open(parameter);
        anno.invokeOperation("save");
        Object pk = anno.getModel().getDataEntity().getPkValue();

        Map<String, Object> params = new HashMap<>();
        params.put("noticeId", pk);
        // The portal preview finds the announcement only by noticeId.
        FormView form = preview("bid_project_anno_preview", params);
        assertEquals("浏览次数: 1", form.getModel().getValue("readtimes"));
        // The count is also written back to the stored record, read here under the
        // bid_announcement entity: a first read moves it from nothing to 1.
        assertEquals(1, TestHost.stored("bid_announcement", pk).getInt("readtimes"));
    }

    @Test
    void aPartnerUserAppliesThroughTheRegistrationAndOthersAreSentToLogIn() {
        DynamicObject anno = record("bid_project_announcement", "annotitle", "T1", "annotype", "bidproject",
                "bidproject", project.getPkValue().toString());
        Map<String, Object> params = new HashMap<>();
        params.put("annotitle", "T1");
        params.put("readtimes", 1);
        params.put("pk", anno.getPkValue());
        params.put("appId", "bid");
        // The isshowapply parameter is passed as the string "true", and with it the apply button
        // is shown.
        params.put("isshowapply", "true");

        FormView form = preview("bid_project_anno_preview", params);
        assertTrue(form.isVisible("btnapply"));
        form.invokeOperation("apply");
        // Without a partner-user record, apply returns "login" to the caller and closes the
        // preview.
        assertEquals("login", form.getReturnData());
        assertTrue(form.isClosed());

        // An enabled partner-user record for user 1001 is added, and the preview is opened again.
        record("bos_bizpartneruser", "user", record("bos_user", "id", 1001L), "enable", "1");
        form = preview("bid_project_anno_preview", params);
        form.invokeOperation("apply");
        FormView registration = form.getShownForm();
        assertEquals("ten_registration", registration.getFormShowParameter().getFormId());
        // The registration form receives the project key taken from the announcement.
        assertEquals(project.getPkValue().toString(), registration.getFormShowParameter().getCustomParam("bidproject"));
        registration.returnDataToParent("done");
        registration.close();
        // When the registration returns data to its parent and closes, the preview shows a
        // completion notification.
        assertEquals("您已完成报名，请留意后续通知。", form.getNotifications().get(0));
    }
}
