// Stand-in for the host platform's class: an entry grid's design metadata; its items are its columns.
package kd.bos.metadata.form.control;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ContainerAp<EntryGrid> {

    /** The grid's description lists its columns under "columns". */
    public EntryAp() {
        super("columns");
    }

    /** Whether the grid shows a row number column. */
    public void setShowSeq(boolean showSeq) {
        settings.put("showSeq", showSeq);
    }

    /** The grid as it runs: one field editor per column, bound to this entry. */
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        for (ControlAp<?> item : getItems()) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(item.getKey());
            edit.setEntryKey(getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
