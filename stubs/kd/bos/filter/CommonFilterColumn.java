// Stand-in for the host platform's class: a column of a list's common filter panel.
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class CommonFilterColumn extends FilterColumn {

    /** A column on a field path whose last reference refers to the given base data (null for none). */
    public CommonFilterColumn(String fieldName, MainEntityType baseDataType) {
        super(fieldName);
        bind(baseDataType);
    }
}
