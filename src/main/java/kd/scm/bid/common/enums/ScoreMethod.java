package kd.scm.bid.common.enums;

/**
 * 评分方式
 */
public enum ScoreMethod {

    /** 特殊评分法: a technical evaluation keeps its technical total as the score. */
    SPECIAL("SPECIAL");

    /**
     * The value equals the constant name and is compared as text.
     */
    private final String val;

    ScoreMethod(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
