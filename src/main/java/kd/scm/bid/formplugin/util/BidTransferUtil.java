package kd.scm.bid.formplugin.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 招标转办
 */
public class BidTransferUtil {

    /** Whether a hand-over of the project's bid work to another handler is not finished yet (not audited or invalid). */
    public static boolean isHasUnfinishedbidTransfer(Long projectId, String appId) {
        // C, X and XX count as finished; any other status makes the result true.
        return QueryServiceHelper.exists(appId + "_bidtransfer", new QFilter[]{new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "not in", new String[]{"C", "X", "XX"})});
    }
}
