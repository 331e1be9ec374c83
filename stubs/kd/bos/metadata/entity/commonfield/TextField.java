// Stand-in for the host platform's class: a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {

    public void setMaxLength(int maxLength) {
        settings.put("maxLength", maxLength);
    }

    public void setDefValue(String defValue) {
        settings.put("defValue", defValue);
    }
}
