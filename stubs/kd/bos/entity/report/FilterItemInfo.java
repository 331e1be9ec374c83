// Stand-in for the host platform's class: one condition of a report's filter panel.
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
