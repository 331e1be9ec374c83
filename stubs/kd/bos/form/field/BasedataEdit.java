// Stand-in for the host platform's class: the editor of a reference field, with its picker's listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeF7SelectListeners.forEach(listener -> listener.beforeF7Select(event));
    }
}
