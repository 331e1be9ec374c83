// Stand-in for the host platform's class: a filter panel is being set up.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
