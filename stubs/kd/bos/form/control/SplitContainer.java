// Stand-in for the host platform's class: a container split into panels, which can be collapsed.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {

    private final Map<SplitDirection, Boolean> hidden = new EnumMap<>(SplitDirection.class);

    /** Collapses (false) or expands (true) the panel on that side. */
    public void changeFlexStatus(SplitDirection direction, boolean expand) {
        hidden.put(direction, !expand);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    /** Whether the panel on that side is collapsed. */
    public boolean isPanelHidden(SplitDirection direction) {
        return hidden.getOrDefault(direction, Boolean.FALSE);
    }
}
