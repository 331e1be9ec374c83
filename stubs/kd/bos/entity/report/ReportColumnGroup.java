// Stand-in for the host platform's class: a captioned group of report columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportColumnGroup extends AbstractReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    /** The group as the grid's column description: key, caption and (once added) "children". */
    public Map<String, Object> createColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("key", getFieldKey());
        column.put("caption", getCaption() == null ? null : getCaption().getLocaleValue());
        return column;
    }
}
