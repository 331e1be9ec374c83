/*
 * Each constant's value equals its own name, so a stored opening order matches both getValue and
 * name().
 */
package kd.scm.bid.common.enums;

/**
 * 项目开标方式：合并开标、先技术后商务、先商务后技术
 */
public enum BidOpenSelectTypeEnum {

    UNIONOPEN("UNIONOPEN"),
    TECHBUSINESS("TECHBUSINESS"),
    BUSSINESSTECH("BUSSINESSTECH");

    private final String value;

    BidOpenSelectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
