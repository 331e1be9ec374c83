// Stand-in for the host platform's class: the grid of an entry; the user selects its rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
