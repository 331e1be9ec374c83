// Stand-in for the host platform's class: an entry grid's design metadata; its items are its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Whether the grid shows a row number column. */
    public void setShowSeq(boolean showSeq) {
        settings.put("showSeq", showSeq);
    }

    /** The grid's description; its columns under "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            columns.add(item.createControl());
        }
        control.put("columns", columns);
        return control;
    }

    /** The grid as it runs: one field editor per column, bound to this entry. */
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        for (ControlAp<?> item : items) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(item.getKey());
            edit.setEntryKey(getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
