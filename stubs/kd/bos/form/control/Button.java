// Stand-in for the host platform's class: a button; the user clicks it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks: beforeClick to every listener, then click unless one cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        clickListeners.forEach(listener -> listener.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        EventObject click = new EventObject(this);
        clickListeners.forEach(listener -> listener.click(click));
    }
}
