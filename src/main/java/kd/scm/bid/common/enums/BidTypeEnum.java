/*
 * Only the by-material type has a constant, "1"; the by-content type "0" has none here.
 */
package kd.scm.bid.common.enums;

/**
 * 招标类型：0 按招标内容，1 按物料
 */
public enum BidTypeEnum {

    MATERIAL("1");

    private final String value;

    BidTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
