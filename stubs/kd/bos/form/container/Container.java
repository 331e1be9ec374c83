// Stand-in for the host platform's class: a control that holds other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The controls inside, in order; the caller may add to them. */
    public List<Control> getItems() {
        return items;
    }

    private String backgroundImg;

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }
}
