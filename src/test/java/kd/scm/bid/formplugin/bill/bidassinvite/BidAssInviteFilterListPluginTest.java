/*
 * Tests the list filters of expert invitations and invitation summaries. setUp links one expert to
 * user 1001, whom these tests treat as the viewer, and links a second expert to another user. It
 * then records invitations for both experts, one of them in status X, and summaries created by two
 * user ids. The first two tests compare the bill numbers a list shows with and without a role
 * record for user 1001. The last test covers a viewer who is linked to no expert record.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.scm.bid.formplugin.TestHost;

class BidAssInviteFilterListPluginTest {

    /**
     * Expert record whose proficientname is user 1001, so invitations naming it count as the
     * viewer's own.
     */
    private DynamicObject me;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject user = record("bos_user", "id", 1001L, "name", "Me");
        me = record("bid_proficient", "proficientname", user);
        DynamicObject someone = record("bid_proficient", "proficientname", record("bos_user", "name", "Someone"));
        record("bid_bidassinvite", "billno", "Mine", "expertid", me, "billstatus", "C");
        // Status X marks the invitation the lists below must never show, even to the role holder.
        record("bid_bidassinvite", "billno", "Invalid", "expertid", me, "billstatus", "X");
        record("bid_bidassinvite", "billno", "Theirs", "expertid", someone, "billstatus", "C");
        // Summaries are matched by the creator id, not by an expert record.
        record("bid_bidassinvitesum", "billno", "Sent by me", "creator", 1001L);
        record("bid_bidassinvitesum", "billno", "Sent by another", "creator", 2002L);
    }

    /**
     * Opens a fresh list for the form and returns its bill numbers in the order shown.
     */
    private List<String> shown(String billFormId) {
        ListView list = open(ShowFormHelper.createShowListForm(billFormId, false));
        return list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void anExpertSeesOnlyTheirOwnValidInvitationsAndSentSummaries() {
        assertEquals(Arrays.asList("Mine"), shown("bid_bidassinvite"));
        assertEquals(Arrays.asList("Sent by me"), shown("bid_bidassinvitesum"));
    }

    @Test
    void anAdministratorSeesEveryValidInvitation() {
        // Adding this role record for user 1001 widens both lists to every user's bills, but still
        // leaves out status X.
        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        assertEquals(Arrays.asList("Mine", "Theirs"), shown("bid_bidassinvite"));
        assertEquals(Arrays.asList("Sent by me", "Sent by another"), shown("bid_bidassinvitesum"));
    }

    @Test
    void aUserWhoIsNoExpertSeesNoInvitation() {
        // Wiping the store again removes setUp's expert links, and the invitation's expertid is a
        // bare id 5 that no expert record backs.
        TestHost.emptyStore();
        record("bid_bidassinvite", "billno", "Theirs", "expertid", 5L, "billstatus", "C");
        assertEquals(Arrays.asList(), shown("bid_bidassinvite"));
    }
}
