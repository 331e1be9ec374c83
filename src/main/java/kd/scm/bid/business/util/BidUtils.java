package kd.scm.bid.business.util;

/**
 * 招标通用
 */
public class BidUtils {

    /** 表单标识的应用前缀：bid_bidpublish 为 bid，rebm_bidpublish 为 rebm */
    public static String getAppID(String formId) {
        // A form id without "_" is returned whole. A null id throws NullPointerException.
        return formId.split("_")[0];
    }
}
