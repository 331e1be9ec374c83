/*
 * Checks that the mobile invitation list shows only the viewer's invitations and leaves out the
 * invalid one. The viewer is user 1001, linked to one expert record.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.scm.bid.formplugin.TestHost;

class BidAssInviteMobListPluginTest {

    @Test
    void anExpertSeesTheirInvitationsExceptInvalidOnes() {
        TestHost.emptyStore();
        // The expert record whose user has id 1001 is the one the list treats as the viewer's.
        DynamicObject me = record("bid_proficient", "proficientname", record("bos_user", "id", 1001L));
        DynamicObject someone = record("bid_proficient", "proficientname", record("bos_user", "name", "Someone"));
        record("bid_bidassinvite", "billno", "Mine", "expertid", me, "billstatus", "C");
        // Status XX is left out, and the other expert's invitation is also absent, leaving only
        // Mine.
        record("bid_bidassinvite", "billno", "Void", "expertid", me, "billstatus", "XX");
        record("bid_bidassinvite", "billno", "Theirs", "expertid", someone, "billstatus", "C");
        ListView list = open(ShowFormHelper.createShowListForm("bid_bidassinvite_moblist", false));
        List<String> shown = list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertEquals(Arrays.asList("Mine"), shown);
    }
}
