// Stand-in for the host platform's class: the editor of a field, on the header or in an entry.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
