// Stand-in for the host platform's class: how a form is shown.
package kd.bos.form;

public class OpenStyle {

    /** The stand-in shows every form the same way; it keeps the type asked for. */
    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss styleCss) {
    }

    private ShowType showType;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getTargetKey() {
        return targetKey;
    }
}
