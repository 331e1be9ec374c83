/*
 * Tests the mobile form for answering an invitation. Opening it shows the invitation's tagged
 * template text followed by the files attached to its summary, and starts a countdown to the
 * finish time. Avoiding and joining write to the invitation and to the expert's only extraction
 * row. On this form they use the fields bidevaluationinvite, avoidreason and sureresult.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.control.Html;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidAssInviteMobFormPluginTest {

    private static final String FORM = "bid_bidassinvite_mob";

    private DynamicObject extract;
    private DynamicObject invite;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject expert = record("bid_proficient", "name", "Expert");
        extract = record("bid_proficient_extract", "name", "E1");
        // The extraction has a single result row, so index 0 below is the invited expert.
        row(extract, "extractionresults", "proficient", expert);
        SaveServiceHelper.save(new DynamicObject[]{extract});
        DynamicObject sum = record("bid_bidassinvitesum", "linkexpertextract", extract);
        // The attachment is bound to the summary by form id, the summary's key as a string and the
        // panel name, which is how the form finds files to list under the text.
        record("bos_attachment", "formid", "bid_bidassinvitesum", "pkid", sum.getPkValue().toString(),
                "panel", "attachmentpanel", "name", "rules.pdf", "url", "/files/rules.pdf");
        invite = record("bid_bidassinvite", "expertid", expert, "bidassinvitesum", sum, "surestatus", "10",
                "templatecontent_tag", "<p>Please join</p>",
                "surefinishtime", new Date(System.currentTimeMillis() + 600 * 1000L));
    }

    @Test
    void theInvitationShowsItsTextWithTheSummarysFilesAndCountsDown() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, invite.getPkValue()));
        String content = ((Html) form.getControl("content")).getConent();
        // The Html content starts with the template text, and the summary's file name is appended
        // after it.
        assertTrue(content.startsWith("<p>Please join</p>"));
        assertTrue(content.contains("rules.pdf"));
        CountDown countdown = form.getControl("countdownap");
        assertTrue(countdown.isStarted());
        // The duration is the seconds left: no more than 600, and above 500 allows for time spent
        // running the test.
        assertTrue(countdown.getDuration() > 500 && countdown.getDuration() <= 600);
    }

    @Test
    void avoidingWritesTheReasonToTheInvitationAndTheExtraction() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, invite.getPkValue()));
        form.invokeOperation("sureavoid");
        FormView dialog = form.getShownForm();
        Map<String, String> reason = new HashMap<>();
        reason.put("avoidreason", "Travelling");
        // The reason is returned before closing, because closing is what triggers the write-back.
        dialog.returnDataToParent(reason);
        dialog.close();

        assertEquals("Travelling", stored("bid_bidassinvite", invite.getPkValue()).getString("avoidreason"));
        DynamicObject result = stored("bid_proficient_extract", extract.getPkValue())
                .getDynamicObjectCollection("extractionresults").get(0);
        // Avoiding writes status 30 and the reason into the extraction row's fields, which are
        // named differently from those on the PC form.
        assertEquals("30", result.getString("bidevaluationinvite"));
        assertEquals("Travelling", result.getString("avoidreason"));
        assertEquals("回避成功", form.getNotifications().get(0));
    }

    @Test
    void joiningWritesTheJoinToTheInvitationAndTheExtraction() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, invite.getPkValue()));
        form.invokeOperation("surejoin");

        // Joining records 20 in sureresult on the invitation and in bidevaluationinvite on the
        // row, and marks the row as joining.
        assertEquals("20", stored("bid_bidassinvite", invite.getPkValue()).getString("sureresult"));
        DynamicObject result = stored("bid_proficient_extract", extract.getPkValue())
                .getDynamicObjectCollection("extractionresults").get(0);
        assertEquals("20", result.getString("bidevaluationinvite"));
        assertTrue(result.getBoolean("isjoinbidevaluation"));
    }
}
