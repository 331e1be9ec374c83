// Stand-in for the host platform's class: how a report column's cells look.
package kd.bos.entity.report;

public class ColumnStyle {

    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
