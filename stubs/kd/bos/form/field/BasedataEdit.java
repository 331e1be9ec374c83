// Stand-in for the host platform's class: the editor of a reference field, with its picker's listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    /** The key of the field the editor is bound to. */
    public String getFieldKey() {
        return getKey();
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void fireAfterF7Select(AfterF7SelectEvent event) {
        afterF7SelectListeners.forEach(listener -> listener.afterF7Select(event));
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeF7SelectListeners.forEach(listener -> listener.beforeF7Select(event));
    }
}
