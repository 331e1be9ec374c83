package kd.scm.bid.common.enums;

/**
 * 定标模板占位符: the key a template holds as {key} for a decision value.
 */
public enum DecisionEnum {

    CONTROLAMOUNT("decision.controlamount"),
    EVALUATEDECIDEWAY("decision.evaluatedecideway"),
    /**
     * EXCTAXAMOUNT reads "decision.amount", so search by value, not by name.
     */
    EXCTAXAMOUNT("decision.amount"),
    BIDPROJECT_NAME("decision.bidproject.name");

    private final String value;

    DecisionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
