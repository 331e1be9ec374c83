// Stand-in for the host platform's class: a grid of rows; its state knows the focused row.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {

    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    /** The grid's state on the client: the focused row, -1 for none. */
    public static class GridState {

        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
