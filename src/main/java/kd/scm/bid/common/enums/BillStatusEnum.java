package kd.scm.bid.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    /**
     * Values are letters, not positions; the declaration order carries no status order.
     */
    AUDITING("I", "审核中"),
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDITED("C", "已审核"),
    DISBEGIN("D", "未开始"),
    COMPLETE("E", "已完成"),
    INVALID("X", "已作废"),
    /**
     * "X" and "XX" both show as 已作废.
     */
    INVALIDXX("XX", "已作废"),
    OPEN("O", "已开标"),
    RELEASED("L", "已发布"),
    // A bid opening's own "P" is shown as "INP" where this alias would mislead.
    PUBLISHED("P", "已确认发标"),
    ADJUSTING("J", "调整中"),
    PARTSIGNED("R", "部分签收"),
    SIGNED("S", "已签收");

    private final String val;

    private final String alias;

    BillStatusEnum(String val, String alias) {
        this.val = val;
        this.alias = alias;
    }

    public String getVal() {
        return val;
    }

    /** The display name of a status value; an unknown value is refused. */
    public static String getAliasByVal(String val) {
        // A null or unknown val matches nothing and ends in IllegalArgumentException.
        for (BillStatusEnum status : values()) {
            if (status.val.equals(val)) {
                return status.alias;
            }
        }
        throw new IllegalArgumentException(val);
    }
}
