package kd.scm.bid.common.util.bidabordrepair;

/**
 * 流标修复：单据的状态字段
 */
public class BidAbortiveUtil {

    /**
     * The name of the form's status field: "status" on the query letters, "billstatus" on every other bill.
     */
    public static String getBillStatusName(String formId, String appPrefix) {
        // formId must equal the prefix plus "_query_letters" exactly, e.g. "bid_query_letters".
        return (appPrefix + "_query_letters").equals(formId) ? "status" : "billstatus";
    }
}
