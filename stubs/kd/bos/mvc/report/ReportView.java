// The host platform's stand-in: a shown report form. When the user searches, its data plug-in (registered
// as "<form id>.report") gives the grid's columns and rows under the filter the user chose.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Forms;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;

public class ReportView extends FormView {

    private final ReportQueryParam queryParam = new ReportQueryParam();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public ReportView(ReportShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /** The filter panel: the caller adds the conditions a user would choose. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The user searches: the data plug-in gives the columns, then the data set the grid shows. */
    public void search() {
        rows.clear();
        for (AbstractReportListDataPlugin plugin : Forms.<AbstractReportListDataPlugin>plugins(getEntityId() + ".report")) {
            try {
                plugin.setQueryParam(queryParam);
                columns = plugin.getColumns(new ArrayList<>());
                try (DataSet data = plugin.query(queryParam, null)) {
                    for (Row row : data) {
                        rows.add(row.toMap());
                    }
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException("report plug-in " + plugin.getClass().getName(), e);
            }
        }
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The grid's rows, each its values by field. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
