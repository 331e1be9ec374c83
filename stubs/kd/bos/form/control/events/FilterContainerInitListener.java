// Stand-in for the host platform's interface: hears a filter panel being set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent event);
}
