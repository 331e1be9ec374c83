// Stand-in for the host platform's interface: listens to the row clicks of a grid; the stand-in's
// grids tell their row focus through the grid state only.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent event) {
    }
}
