// Stand-in for the host platform's class: the grid of a sub-entry (an entry inside an entry's rows).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class SubEntryGrid extends EntryGrid {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks a hyperlink field at a row: the row takes the focus, then the listeners hear it. */
    public void clickHyperLink(int row, String fieldName) {
        getEntryState().setFocusRow(row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName);
        hyperLinkListeners.forEach(listener -> listener.hyperLinkClick(event));
    }
}
