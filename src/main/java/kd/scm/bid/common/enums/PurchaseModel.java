/*
 * The only model is StrategySourcing, whose stored value equals its name and is read through
 * getVal.
 */
package kd.scm.bid.common.enums;

/**
 * 采购模式：战略寻源
 */
public enum PurchaseModel {

    StrategySourcing("StrategySourcing");

    private final String val;

    PurchaseModel(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
