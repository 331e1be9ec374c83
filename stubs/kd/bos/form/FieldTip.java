// Stand-in for the host platform's class: a tip shown at a field.
package kd.bos.form;

public class FieldTip {

    public enum FieldTipType {
        Info
    }

    private final FieldTipType type;
    private final String fieldKey;
    private final String content;

    public FieldTip(FieldTipType type, String fieldKey, String content) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.content = content;
    }

    public FieldTipType getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getContent() {
        return content;
    }
}
