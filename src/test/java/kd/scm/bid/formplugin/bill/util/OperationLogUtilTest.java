/*
 * Checks that OperationLogUtil.buildLogInfo fills an AppLogInfo with the current request's user
 * and org, plus the given operation name, description, app id and bill form id.
 */
package kd.scm.bid.formplugin.bill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;

class OperationLogUtilTest {

    @Test
    void theLogNamesTheAppTheBillAndWhoDidItFromWhere() {
        AppLogInfo log = OperationLogUtil.buildLogInfo("作废", "发标单 P-1 作废", "bid", "bid_bidpublish");
        assertEquals(Long.valueOf(RequestContext.get().getUserId()), log.getUserID());
        assertEquals("bid", log.getBizAppID());
        assertEquals("bid_bidpublish", log.getBizObjID());
        assertEquals(Long.valueOf(RequestContext.get().getOrgId()), log.getOrgID());
        assertEquals("作废", log.getOpName());
        assertEquals("发标单 P-1 作废", log.getOpDescription());
        // With the app id "BOS", the built log carries an empty app id instead of the one passed
        // in.
        assertEquals("", OperationLogUtil.buildLogInfo("作废", "", "BOS", "bos_user").getBizAppID());
    }
}
