/*
 * The sole constant A stores "A", meaning not yet replied; no constant covers a replied state.
 */
package kd.scm.bid.common.enums;

/**
 * 澄清回复状态
 */
public enum ClarifyReplyStatusEnum {

    /** 未回复 */
    A("A");

    private final String value;

    ClarifyReplyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
