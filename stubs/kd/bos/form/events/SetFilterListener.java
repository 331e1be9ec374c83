// Stand-in for the host platform's interface: sets the filters of an embedded bill list.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
