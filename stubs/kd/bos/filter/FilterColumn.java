// Stand-in for the host platform's class: a field offered in a list's filter panel.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;
    /** The base data the column offers, for a column on a reference field (null otherwise). */
    private kd.bos.entity.MainEntityType bindBaseDataEntityType;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The list binds the column to the base data its field refers to. */
    void bind(kd.bos.entity.MainEntityType baseDataType) {
        this.bindBaseDataEntityType = baseDataType;
    }

    public String getFieldName() {
        return fieldName;
    }
}
