/*
 * Values equal the constant names, including the BUSSINESS spelling that callers such as
 * BidDarkUtil compare type strings against.
 */
package kd.scm.bid.common.enums;

/**
 * 开标类型（标书类型、评标类型）：技术标、商务标、技术商务合一
 */
public enum BidOpenTypeEnum {

    TECHNICAL("TECHNICAL"),
    BUSSINESS("BUSSINESS"),
    MULTI("MULTI");

    private final String value;

    BidOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
