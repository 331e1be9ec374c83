// Stand-in for the host platform's class: a long text property.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    private int maxLenth;

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
