/*
 * Each business a project member handles has a two-digit code and a Chinese label. getVal gives
 * the stored code, and getAlias returns the label as written here, not through a resource bundle.
 */
package kd.scm.bid.common.enums;

/**
 * 负责业务：项目成员经办的业务环节
 */
public enum RespBusiness {

    /**
     * Codes run "01" to "19" in declaration order, all zero-padded to two digits, so string order
     * and numeric order agree.
     */
    BidProject("01", "招标立项"),
    SupplierInvitation("02", "入围邀请"),
    TechnicalDoc("03", "技术标编制"),
    CommercialDoc("04", "商务标编制"),
    BidPublish("05", "发标"),
    BidOpen("06", "开标"),
    BidEvaluation("07", "评标"),
    BidDecision("08", "定标"),
    RespCreateDoc("09", "标书编制"),
    BidAnswerQuestion("10", "答疑"),
    TechnicalOpen("11", "技术标开标"),
    BusinessOpen("12", "商务标开标"),
    TechnicalEval("13", "技术标评标"),
    BusinessEval("14", "商务标评标"),
    BidBustalk("15", "商务谈判"),
    BidPay("16", "缴费"),
    BidClear("17", "智能清标"),
    Clarificaiton("18", "招标交底"),
    BidBottomMake("19", "标底编制");

    private final String val;

    private final String alias;

    RespBusiness(String val, String alias) {
        this.val = val;
        this.alias = alias;
    }

    public String getVal() {
        return val;
    }

    public String getAlias() {
        return alias;
    }
}
