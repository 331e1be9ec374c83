// Stand-in for the host platform's class: the editor of a large text field; a click opens its full text.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class LargeTextEdit extends FieldEdit {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getFieldKey() {
        return getKey();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the field: the listeners hear it. */
    public void click() {
        EventObject event = new EventObject(this);
        clickListeners.forEach(listener -> listener.click(event));
    }
}
