// Stand-in for the host platform's class: how a form is shown.
package kd.bos.form;

public class OpenStyle {

    /** The stand-in shows every form the same way. */
    public void setShowType(ShowType showType) {
    }
}
