/*
 * Only the enabled state exists, stored as "1" and read through getVal.
 */
package kd.scm.bid.common.enums;

/**
 * 启用状态
 */
public enum Enable {

    ENABLE("1");

    private final String val;

    Enable(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
