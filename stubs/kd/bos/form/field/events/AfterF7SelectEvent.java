// Stand-in for the host platform's class: a reference field's picker has closed with a choice.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, int currentRowIndex) {
        super(source);
        this.currentRowIndex = currentRowIndex;
    }

    /** The entry row the field was picked on (0 for a header field). */
    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
