// Stand-in for the host platform's class: a flex panel's design metadata, holding other controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<Container> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setCollapsible(boolean collapsible) {
        settings.put("collapsible", collapsible);
    }

    public void setGrow(int grow) {
        settings.put("grow", grow);
    }

    /** The panel's description; the controls inside under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
