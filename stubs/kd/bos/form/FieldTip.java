// Stand-in for the host platform's class: a tip shown at a field.
package kd.bos.form;

public class FieldTip {

    public enum FieldTipType {
        Info
    }

    private final String content;

    /** The stand-in shows the tip's text; the kind and the field it points at make no difference to it. */
    public FieldTip(FieldTipType type, String fieldKey, String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
