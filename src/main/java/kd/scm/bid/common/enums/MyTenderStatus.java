package kd.scm.bid.common.enums;

/**
 * 投标文件状态, in the order a tender goes through them; the value stored is the constant's name.
 */
public enum MyTenderStatus {

    UNDECIDED,
    SECTIONAL_DECIDED,
    DECIDED,
    SECTIONAL_SIGNED,
    SIGNED;

    /**
     * The stored value is name(), so renaming a constant changes stored data.
     */
    public String getValue() {
        return name();
    }
}
