/*
 * Checks that a notice to operators is not sent while neither the root org's bid parameter nor a
 * message template exists. Once messages are on and an invite template exists, the notice must go
 * to the given users with the business id, the template's channels and a link.
 */
package kd.scm.bid.common.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.formplugin.TestHost;

class MessageCenterHelperTest {

    @Test
    void theOperatorsGetTheNoticeWithItsLinkAndTheSceneChannelsOnlyWithMessagesOn() {
        TestHost.emptyStore();
        // Cleared so that sent() holds only this test's messages.
        MessageCenterServiceHelper.clear();
        HashMap<String, Object> param = new HashMap<>();
        param.put("appId", "bid");
        param.put("id", 7L);
        param.put("msgentity", "bid_bidassinvite");
        param.put("tplScene", "invite");
        param.put("title", "Evaluation invitation");
        // Names of the map entries expected as query parameters of the link, in this order.
        param.put("urlParams", Arrays.asList("formId", "pkId"));
        param.put("formId", "bid_bidassinvite");
        param.put("pkId", 7L);
        MessageCenterHelper.sendMessagesToOpetator(param, true, Arrays.asList(11L, 12L));
        assertTrue(MessageCenterServiceHelper.sent().isEmpty());

        record("bid_parameter", "org", OrgUnitHelper.ROOT_ORG_ID, "msg", true);
        record("msg_template", "scene", "invite", "entitynumber", "bid_bidassinvite", "notifytype", "sms,email");
        MessageCenterHelper.sendMessagesToOpetator(param, true, Arrays.asList(11L, 12L));
        MessageInfo sent = MessageCenterServiceHelper.sent().get(0);
        assertEquals(Arrays.asList(11L, 12L), sent.getUserIds());
        assertEquals(Long.valueOf(7L), sent.getBizDataId());
        assertEquals("sms,email", sent.getNotifyType());
        // Expected link: the client URL, then the listed params, then checkRightAppId taken from
        // appId.
        assertEquals(RequestContext.get().getClientUrl() + "?formId=bid_bidassinvite&pkId=7&checkRightAppId=bid", sent.getContentUrl());
    }
}
