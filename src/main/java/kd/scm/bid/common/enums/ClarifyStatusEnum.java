/*
 * Each value equals its constant name, and INVALID and INVALIDXX are separate constants with
 * separate values.
 */
package kd.scm.bid.common.enums;

/**
 * 质疑澄清单状态
 */
public enum ClarifyStatusEnum {

    UNCLARIFIED("UNCLARIFIED"),
    CLARIFIED("CLARIFIED"),
    NOCLARIFIED("NOCLARIFIED"),
    INVALID("INVALID"),
    INVALIDXX("INVALIDXX");

    private final String value;

    ClarifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
