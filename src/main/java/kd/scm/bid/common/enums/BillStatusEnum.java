package kd.scm.bid.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    AUDITING("I");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
