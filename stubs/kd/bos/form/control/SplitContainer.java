// Stand-in for the host platform's class: a container split into panels, which can be collapsed. The stand-in
// draws no panels, so collapsing or hiding one changes nothing.
package kd.bos.form.control;

public class SplitContainer extends Control {

    /** Collapses (false) or expands (true) the panel on that side. */
    public void changeFlexStatus(SplitDirection direction, boolean expand) {
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
    }
}
