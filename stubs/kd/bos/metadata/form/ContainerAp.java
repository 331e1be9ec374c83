// Stand-in for the host platform's class: the design metadata of a control that holds other controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class ContainerAp<T extends Control> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();
    private final String itemsKey;

    /** The description lists the controls inside under itemsKey. */
    protected ContainerAp(String itemsKey) {
        this.itemsKey = itemsKey;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The control's description, with the descriptions of the controls inside. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        control.put(itemsKey, children);
        return control;
    }
}
