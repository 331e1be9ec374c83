// Stand-in for the host platform's class: a column of an entry grid, showing one field.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setWidth(LocaleString width) {
        settings.put("width", width.getLocaleValue());
    }

    public void setMask(String mask) {
        settings.put("mask", mask);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        settings.put("fireUpdEvt", fireUpdEvt);
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        settings.put("noDisplayScaleZero", noDisplayScaleZero);
    }

    /** The statuses in which the column is locked, e.g. "new,edit,view". */
    public void setLock(String lock) {
        settings.put("lock", lock);
    }

    /** The statuses in which the column shows; "" for none. */
    public void setVisible(String visible) {
        settings.put("visible", visible);
    }

    public void setTextAlign(String textAlign) {
        settings.put("textAlign", textAlign);
    }

    public void setBackColor(String backColor) {
        settings.put("backColor", backColor);
    }

    public void setHyperlink(boolean hyperlink) {
        settings.put("hyperlink", hyperlink);
    }

    public void setLabelWidth(LocaleString labelWidth) {
        settings.put("labelWidth", labelWidth.getLocaleValue());
    }

    public void setCtlTips(kd.bos.entity.Tips tips) {
        settings.put("tips", tips.getContent() == null ? null : tips.getContent().getLocaleValue());
    }

    /** The column's description with its field's. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.createEditor());
        }
        return control;
    }
}
