// Stand-in for the host platform's interface: listens to rows selected in a grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
