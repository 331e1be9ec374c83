// Stand-in for the host platform's class: a group of entry grid columns under one header.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp<Control> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The group's description; its columns under "columns". */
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
}
