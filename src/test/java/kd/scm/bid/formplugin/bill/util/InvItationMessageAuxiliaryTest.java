/*
 * Checks the invitation notices sent by InvItationMessageAuxiliary. For each supplier row that
 * qualifies, a bid_invitationsendmessage record is stored and, when the "msg" parameter is on, one
 * message goes to the partner's admin and to the row's contact. The email template saved in setUp
 * supplies the notify type. Private invitations take accepted supplier rows; open invitations take
 * enrolled rows marked as invited. The sourcebillid passed to invitation is 0 for a first
 * invitation and 1 for a repeated one, which changes which rows are notified and the stored type.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.formplugin.TestHost;

class InvItationMessageAuxiliaryTest {

    private DynamicObject project;
    private DynamicObject acme;
    private DynamicObject admin;
    private DynamicObject contact;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // The message center keeps what it sent across tests, so it is cleared along with the
        // store.
        MessageCenterServiceHelper.clear();
        record("bid_parameter", "org", OrgUnitHelper.ROOT_ORG_ID, "msg", true);
        record("msg_template", "scene", "success", "entitynumber", "bid_invitationsendmessage", "notifytype", "email");
        DynamicObject partner = record("bos_bizpartner", "name", "Acme partner");
        acme = record("bd_supplier", "name", "Acme", "bizpartner", partner);
        admin = record("bos_user", "username", "Admin");
        contact = record("bos_user", "username", "Li Lei");
        // Only the admin is a partner user; the contact reaches a message only through a supplier
        // row.
        record("bos_bizpartneruser", "bizpartner", partner, "user", admin, "enable", "1", "isadmin", "1");
        project = record("bid_project", "name", "Road");
    }

    private DynamicObject invitation(long sourceBillId, Object... rows) {
        DynamicObject invitation = record("bid_supplierinvitation", "sourcebillid", sourceBillId);
        DynamicObject section = row(invitation, "bidsection", "sectionname", "A");
        for (Object supplierRow : rows) {
            // Each vararg is a field-name and value array for one supplier row in section "A".
            row(section, "supplierentry", (Object[]) supplierRow);
        }
        SaveServiceHelper.save(new DynamicObject[]{invitation});
        return invitation;
    }

    @Test
    void anAcceptedSupplierGetsAStoredNoticeSentToItsAdminAndContact() {
        DynamicObject invitation = invitation(0L,
                new Object[]{"supplier", acme, "invitationstatus", "ACCEPTED", "isrecommend", true, "projectpartner", contact},
                new Object[]{"supplier", record("bd_supplier", "name", "Other"), "invitationstatus", "REFUSED"});
        new InvItationMessageAuxiliary().privateInvitation(invitation, "bid", project);

        List<DynamicObject> notices = Store.load("bid_invitationsendmessage", null);
        // The refused supplier gets no notice, so only Acme's row is stored.
        assertEquals(1, notices.size());
        assertEquals("Acme", notices.get(0).getString("supplier_name"));
        assertEquals("1", notices.get(0).getString("type"));
        MessageInfo sent = MessageCenterServiceHelper.sent().get(0);
        assertEquals(1, MessageCenterServiceHelper.sent().size());
        // Recipients are the partner's admin followed by the row's projectpartner contact.
        assertEquals(Arrays.asList(admin.getPkValue(), contact.getPkValue()), sent.getUserIds());
        // The message points at the stored notice's id.
        assertEquals(notices.get(0).getPkValue(), sent.getBizDataId());
        assertEquals("email", sent.getNotifyType());
    }

    @Test
    void aRepeatedInvitationNotifiesOnlyNewRowsAndNothingIsSentWithMessagesOff() {
        DynamicObject again = invitation(1L,
                new Object[]{"supplier", acme, "invitationstatus", "ACCEPTED", "isnew", false},
                new Object[]{"supplier", acme, "invitationstatus", "ACCEPTED", "isnew", true});
        new InvItationMessageAuxiliary().privateInvitation(again, "bid", project);
        // With sourcebillid 1, only the row marked isnew is notified, and the stored type is "0"
        // rather than the "1" of a first invitation.
        assertEquals(1, Store.load("bid_invitationsendmessage", null).size());
        assertEquals("0", Store.load("bid_invitationsendmessage", null).get(0).getString("type"));

        Store.load("bid_parameter", null).forEach(p -> {
            p.set("msg", false);
            SaveServiceHelper.save(new DynamicObject[]{p});
        });
        new InvItationMessageAuxiliary().privateInvitation(again, "bid", project);
        // With messages switched off, a notice is still stored, so there are now two, but no
        // message is sent and the sent count stays at 1.
        assertEquals(2, Store.load("bid_invitationsendmessage", null).size());
        assertEquals(1, MessageCenterServiceHelper.sent().size());
        assertTrue(MessageCenterServiceHelper.sent().get(0).getUserIds().contains(admin.getPkValue()));
    }

    @Test
    void anOpenInvitationNotifiesEachEnrolledSupplierAndItsApplicant() {
        DynamicObject invitation = invitation(0L);
        // This row has no private supplier rows; the enrolment is added to the already saved
        // invitation and saved again.
        DynamicObject enrolment = row(invitation, "bidenrollsection", "entrysectionname", "A");
        row(enrolment, "supplierenrollentry", "enrollsupplier", acme, "isinvitation", true, "applyuser", contact);
        SaveServiceHelper.save(new DynamicObject[]{invitation});
        new InvItationMessageAuxiliary().publicIntationMessage(invitation, "bid", project);

        assertEquals("1", Store.load("bid_invitationsendmessage", null).get(0).getString("type"));
        // The applyuser of the enrolment takes the place that the projectpartner contact has in a
        // private invitation.
        assertEquals(Arrays.asList(admin.getPkValue(), contact.getPkValue()), MessageCenterServiceHelper.sent().get(0).getUserIds());
    }
}
