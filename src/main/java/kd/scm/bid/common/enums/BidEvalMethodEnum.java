/*
 * Evaluation methods are stored as codes: "1" qualitative, "2" quantitative, "3" both, each read
 * through getCode.
 */
package kd.scm.bid.common.enums;

/**
 * 评标方法：定性（只判合格与否）、定量（打分）、定量定性
 */
public enum BidEvalMethodEnum {

    DX("1"),
    DL("2"),
    DL_DX("3");

    private final String code;

    BidEvalMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
