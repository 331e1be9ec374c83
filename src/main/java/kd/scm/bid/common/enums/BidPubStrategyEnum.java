/*
 * The only strategy is PLUS, stored as the string "PLUS" that getValue returns.
 */
package kd.scm.bid.common.enums;

/**
 * 发标策略：加挂
 */
public enum BidPubStrategyEnum {

    PLUS("PLUS");

    private final String value;

    BidPubStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
