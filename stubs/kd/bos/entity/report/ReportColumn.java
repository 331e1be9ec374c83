// Stand-in for the host platform's class: a report column showing one field of the rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private LocaleString width;
    private boolean hyperlink;
    private String fieldType;
    private boolean zeroShow = true;
    private int scale;
    private ColumnStyle style;

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
