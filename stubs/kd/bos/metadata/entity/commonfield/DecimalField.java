// Stand-in for the host platform's class: a decimal field.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {

    public void setScale(int scale) {
        settings.put("scale", scale);
    }

    public void setPrecision(int precision) {
        settings.put("precision", precision);
    }

    public void setZeroShow(boolean zeroShow) {
        settings.put("zeroShow", zeroShow);
    }

    /** The range a value must lie in, e.g. "[0,100]". */
    public void setDataScope(String dataScope) {
        settings.put("dataScope", dataScope);
    }
}
