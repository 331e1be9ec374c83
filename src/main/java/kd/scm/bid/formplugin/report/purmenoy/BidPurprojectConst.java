package kd.scm.bid.formplugin.report.purmenoy;

/**
 * 采购金额统计：每个采购方式/采购类型列组的字段标识前缀，后接其id
 */
public class BidPurprojectConst {

    /** 招标次数 */
    public static final String TENDER_PRO_NUMBER_PREFIX = "tendernumber_";

    /** 次数占比 */
    public static final String TENDER_PRO_PERIOD_PREFIX = "tenderperiod_";

    /** 累计中标金额 */
    public static final String SUM_ZHONG_Money_PREFIX = "sumzhongmoney_";

    /** 金额占比 */
    public static final String SUM_PRO_PERIOD_PREFIX = "sumproperiod_";
}
