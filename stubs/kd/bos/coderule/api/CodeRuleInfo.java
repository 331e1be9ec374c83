// Stand-in for the host platform's class: an entity's numbering rule.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private Boolean isModifiable;
    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Boolean getIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(Boolean isModifiable) {
        this.isModifiable = isModifiable;
    }
}
