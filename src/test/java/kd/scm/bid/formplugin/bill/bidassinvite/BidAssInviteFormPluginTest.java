/*
 * Tests the PC form in which an expert answers an invitation. setUp builds a project with two
 * members, an extraction whose results hold two experts, a summary linked to the extraction, and a
 * pending invitation for the second expert. Opening the form shows a preview with the seconds
 * left. Avoiding the invitation runs through a reason dialog, while joining is a single operation.
 * Both write the answer to the invitation and to that expert's extraction row only. Avoiding also
 * sends one message.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.formplugin.TestHost;

class BidAssInviteFormPluginTest {

    private static final String FORM = "bid_bidassinvite";

    private DynamicObject expert;
    private DynamicObject other;
    private DynamicObject extract;
    private DynamicObject invite;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // Messages from earlier tests are cleared, so sent().get(0) reads this test's message.
        MessageCenterServiceHelper.clear();
        // Parameter record for org 100000 with msg set; the avoid test expects a message to be
        // sent.
        record("bid_parameter", "org", 100000L, "msg", true);
        DynamicObject manager = record("bos_user", "name", "Manager");
        DynamicObject opener = record("bos_user", "name", "Opener");
        DynamicObject project = record("bid_project", "name", "P1");
        // The two members carry different respbusiness values, and the avoid message is expected
        // to reach exactly one user.
        row(project, "memberentity", "user", manager, "respbusiness", "01,05");
        row(project, "memberentity", "user", opener, "respbusiness", "07");
        SaveServiceHelper.save(new DynamicObject[]{project});
        expert = record("bid_proficient", "name", "Expert");
        other = record("bid_proficient", "name", "Other");
        extract = record("bid_proficient_extract", "bidproject", project);
        row(extract, "extractionresults", "proficient", other, "invitereceipt", "10");
        // The other expert's row comes first, so the invited expert's row is index 1, and the
        // tests check that index 0 keeps receipt 10.
        row(extract, "extractionresults", "proficient", expert, "invitereceipt", "10");
        SaveServiceHelper.save(new DynamicObject[]{extract});
        DynamicObject sum = record("bid_bidassinvitesum", "linkexpertextract", extract);
        // Status 10 is the pending state the answer operations accept, and the finish time is one
        // hour ahead.
        invite = record(FORM, "name", project, "expertid", expert, "bidassinvitesum", sum, "surestatus", "10",
                "titlename", "Invitation", "surefinishtime", new Date(System.currentTimeMillis() + 3600 * 1000L));
    }

    @Test
    void theInvitationShowsItsPreviewWithTheTimeLeft() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, invite.getPkValue()));
        FormView preview = form.getShownForm();
        assertEquals("bid_bidassinvite_preview", preview.getFormShowParameter().getFormId());
        assertEquals("Invitation", preview.getFormShowParameter().getCustomParam("title"));
        // finishTime is the seconds left until surefinishtime: at most 3600, and above 3500 allows
        // for time spent running the test.
        int finishTime = ((Number) preview.getFormShowParameter().getCustomParam("finishTime")).intValue();
        assertTrue(finishTime > 3500 && finishTime <= 3600);
        assertFalse(form.isVisible("fs_baseinfo"));
    }

    @Test
    void avoidingWritesTheReasonBackAndTellsTheProjectManagers() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, invite.getPkValue()));
        // sureavoid does not save by itself; it opens the reason dialog.
        form.invokeOperation("sureavoid");
        FormView dialog = form.getShownForm();
        assertEquals("bid_bidassivite_avoid", dialog.getFormShowParameter().getFormId());
        Map<String, String> reason = new HashMap<>();
        reason.put("avoidreason", "Conflict");
        // The reason must be returned before close, since closing the dialog is what lets the form
        // write back the returned map.
        dialog.returnDataToParent(reason);
        dialog.close();

        DynamicObject avoided = stored(FORM, invite.getPkValue());
        // Avoiding sets status 30 and stores the reason, both in the store and in the open form's
        // model.
        assertEquals("30", avoided.getString("surestatus"));
        assertEquals("Conflict", avoided.getString("avoidreason"));
        assertEquals("Conflict", form.getModel().getValue("avoidreason"));
        DynamicObject result = stored("bid_proficient_extract", extract.getPkValue())
                .getDynamicObjectCollection("extractionresults").get(1);
        assertEquals("30", result.getString("invitereceipt"));
        // Only the invited expert's row changes: its receipt becomes 30 and it is marked as not
        // joining evaluation.
        assertFalse(result.getBoolean("isjoinbidevaluation"));
        assertEquals("10", stored("bid_proficient_extract", extract.getPkValue())
                .getDynamicObjectCollection("extractionresults").get(0).getString("invitereceipt"));
        assertEquals("回避成功", form.getNotifications().get(0));
        // One message goes out with the refuse-invitation scene to a single user.
        MessageInfo message = MessageCenterServiceHelper.sent().get(0);
        assertEquals("BIDREFUSEINVITE", message.getTplScene());
        assertEquals(1, message.getUserIds().size());
    }

    @Test
    void joiningWritesTheJoinToTheInvitationAndTheExpertsExtractionRow() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, invite.getPkValue()));
        form.invokeOperation("surejoin");

        // Joining sets status 20 and also refreshes the open form.
        assertEquals("20", stored(FORM, invite.getPkValue()).getString("surestatus"));
        assertEquals("20", form.getModel().getValue("surestatus"));
        DynamicObject result = stored("bid_proficient_extract", extract.getPkValue())
                .getDynamicObjectCollection("extractionresults").get(1);
        // The expert's extraction row gets receipt 20 and is marked as joining evaluation.
        assertEquals("20", result.getString("invitereceipt"));
        assertTrue(result.getBoolean("isjoinbidevaluation"));
    }

    @Test
    void onlyAPendingInvitationIsAnswered() {
        // An invitation already answered (status 20) is saved, so it no longer passes the pending
        // check.
        invite.set("surestatus", "20");
        SaveServiceHelper.save(new DynamicObject[]{invite});
        FormView form = open(bill(FORM, OperationStatus.EDIT, invite.getPkValue()));
        form.invokeOperation("sureavoid");
        // The refusal is the only notification, and the shown form is still the preview, so no
        // avoid dialog opened.
        assertEquals(Arrays.asList("只能对待确认状态的数据进行操作。"), form.getNotifications());
        assertEquals("bid_bidassinvite_preview", form.getShownForm().getFormShowParameter().getFormId());
    }
}
