/*
 * Tests the dialog that moves an offer deadline. Each test empties the store and records a talk,
 * plus its linked records where needed. It then opens bid_setstoptime with the old deadline and a
 * talk id as custom parameters, sets newstoptime, clicks btnok and reads the records back from the
 * store. The success case follows the new time from the talk to the invitation whose bustalkid
 * points at it, into that invitation's supplier letter text, and on to the supplier talk linked to
 * the invitation. The other cases check that a refused confirm saves nothing and leaves the dialog
 * open.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class OfferStopSimeEditUITest {

    /**
     * One hour in milliseconds (3600 × 1000), used to build deadlines relative to the old one.
     */
    private static final long HOUR = 3600_000L;
    // Whole seconds, as the deadline text in the invitation holds them.
    private final Date oldStop = new Date((System.currentTimeMillis() / 1000 + 24 * 3600) * 1000);
    /**
     * The new deadline is 48 whole hours after oldStop, so it also has no millisecond part and
     * still matches once it is formatted into text and compared.
     */
    private final Date newStop = new Date(oldStop.getTime() + 48 * HOUR);

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store, so the lookup by bustalkid and by negotiateinvite
        // only finds the records this test creates.
        TestHost.emptyStore();
    }

    /**
     * The old deadline goes in as epoch milliseconds, yet the test at 57 expects a Date in the
     * model, so the dialog turns the number back into a date when it opens.
     */
    private FormView openDeadline(Object bustalkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_setstoptime");
        parameter.setCustomParam("oldstoptime", oldStop.getTime());
        parameter.setCustomParam("bustalkid", bustalkId);
        return open(parameter);
    }

    @Test
    void newDeadlineGoesToTheTalkItsInvitationAndTheSuppliersTalksAndBack() {
        DynamicObject talk = record("bid_bustalk", "offerstoptime", oldStop);
        DynamicObject invite = record("bid_negotiate_invite", "bustalkid", talk.getPkValue(), "offerstoptime", oldStop);
        // Formatted with the same pattern the test later uses for the expected text, so the
        // rewrite can be checked by plain string equality.
        String oldText = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(oldStop);
        // The supplier row sits inside a bidsection row, and both content and content_tag carry
        // the old deadline, so the test can see that both the plain and the tagged text are
        // rewritten.
        row(row(invite, "bidsection", "sectionname", "S1"), "supplierentry",
                "content", "Quote before " + oldText + ".", "content_tag", "<p>" + oldText + "</p>");
        // The entry rows were added after the invitation was recorded, so it is saved again for
        // the stored copy to hold them.
        SaveServiceHelper.save(new DynamicObject[]{invite});
        // The supplier talk points at the invitation rather than at the talk, so reaching it needs
        // the invitation lookup to succeed first.
        DynamicObject supplierTalk = record("ten_onlie_bustalk", "negotiateinvite", invite.getPkValue(), "offerstoptime", oldStop);

        FormView form = openDeadline(talk.getPkValue());
        assertEquals(oldStop, form.getModel().getValue("oldstoptime"));
        form.getModel().setValue("newstoptime", newStop);
        // A single confirm click must update all four stored records checked below.
        form.<Button>getControl("btnok").click();

        assertEquals(newStop, stored("bid_bustalk", talk.getPkValue()).getDate("offerstoptime"));
        DynamicObject savedInvite = stored("bid_negotiate_invite", invite.getPkValue());
        assertEquals(newStop, savedInvite.getDate("offerstoptime"));
        String newText = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newStop);
        // Both get(0) calls read the only section and its only supplier row created above.
        DynamicObject letter = savedInvite.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("Quote before " + newText + ".", letter.getString("content"));
        assertEquals("<p>" + newText + "</p>", letter.getString("content_tag"));
        assertEquals(newStop, stored("ten_onlie_bustalk", supplierTalk.getPkValue()).getDate("offerstoptime"));
        assertTrue(form.isClosed());
        // The dialog hands back a map with isok and the new deadline for its caller.
        Map<?, ?> returned = (Map<?, ?>) form.getReturnData();
        assertEquals(Boolean.TRUE, returned.get("isok"));
        assertEquals(newStop, returned.get("newstoptime"));
    }

    @Test
    void anEmptyOrPastDeadlineIsRefusedAndNothingIsSaved() {
        DynamicObject talk = record("bid_bustalk", "offerstoptime", oldStop);
        FormView form = openDeadline(talk.getPkValue());

        // The first click has no new deadline at all, which gives the empty-value message.
        form.<Button>getControl("btnok").click();
        assertTrue(form.getNotifications().contains("请填入现报价截止时间。"));

        // A deadline one hour before now gives the second refusal.
        form.getModel().setValue("newstoptime", new Date(System.currentTimeMillis() - HOUR));
        // Notifications are cleared so that get(0) on the next line is the message from the second
        // click alone.
        form.getNotifications().clear();
        form.<Button>getControl("btnok").click();
        assertEquals("现报价截止时间不能晚于服务器时间。", form.getNotifications().get(0));
        assertFalse(form.isClosed());
        // After both refusals, the stored deadline is still the one recorded at the start.
        assertEquals(oldStop, stored("bid_bustalk", talk.getPkValue()).getDate("offerstoptime"));
    }

    @Test
    void aTalkNoLongerStoredIsReportedAndTheDialogStaysWithoutChange() {
        // No talk was recorded in this test, so the id 424242 matches nothing in the emptied
        // store.
        FormView form = openDeadline(424242L);
        form.getModel().setValue("newstoptime", newStop);
        form.<Button>getControl("btnok").click();
        assertTrue(form.getNotifications().contains("上游单据不存在。"));
        assertFalse(form.isClosed());
        // Closing without a successful confirm makes the dialog return isok as FALSE, and nothing
        // is stored under that id.
        form.close();
        Map<?, ?> returned = (Map<?, ?>) form.getReturnData();
        assertEquals(Boolean.FALSE, returned.get("isok"));
        assertNull(stored("bid_bustalk", 424242L));
    }
}
