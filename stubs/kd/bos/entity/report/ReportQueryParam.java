// Stand-in for the host platform's class: what a report is queried with.
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
