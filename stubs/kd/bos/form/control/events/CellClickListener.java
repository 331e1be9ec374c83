// Stand-in for the host platform's interface: listens to the cell clicks of a grid.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
