// Stand-in for the host platform's class: the grid of an entry; the user selects its rows and clicks its cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    /** On a form, the grid's focused row is its entry's current row in the model. */
    @Override
    public GridState getEntryState() {
        if (getView() == null || getView().getModel() == null) {
            return super.getEntryState();
        }
        return new GridState() {
            @Override
            public int getFocusRow() {
                return getModel().getEntryCurrentRowIndex(getKey());
            }

            @Override
            public void setFocusRow(int focusRow) {
                getModel().setEntryCurrentRowIndex(getKey(), focusRow);
            }
        };
    }

    /** The entry the grid shows: its key. */
    public String getEntryKey() {
        return getKey();
    }

    /** A column's property (such as its width "l"); the stand-in draws no grid, so nothing changes. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
    }

    /** Colours the rows' background; the stand-in draws no grid, so nothing changes. */
    public void setRowBackcolor(String color, int[] rows) {
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }

    /** Selects one row; with focus it becomes the focused row too. */
    public void selectRows(int row, boolean focus) {
        selectRows = new int[]{row};
        if (focus) {
            getEntryState().setFocusRow(row);
        }
    }

    /** The model of the form the grid is on. */
    public IDataModel getModel() {
        return getView().getModel();
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A click on the row, by the user or the code: the row takes the focus, then the listeners hear it. */
    public void entryRowClick(int row) {
        getEntryState().setFocusRow(row);
        RowClickEvent event = new RowClickEvent(this, row);
        rowClickListeners.forEach(listener -> listener.entryRowClick(event));
    }

    /** The user clicks a cell: the row takes the focus, then the listeners hear it. */
    public void clickCell(int row, String fieldKey) {
        getEntryState().setFocusRow(row);
        CellClickEvent event = new CellClickEvent(this, row, fieldKey);
        cellClickListeners.forEach(listener -> listener.cellClick(event));
    }
}
