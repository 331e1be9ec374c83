// Stand-in for the host platform's class: the size of a shown form. The stand-in draws no forms, so the size
// changes nothing.
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
