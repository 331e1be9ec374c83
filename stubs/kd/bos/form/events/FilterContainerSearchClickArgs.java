// Stand-in for the host platform's class: the user searched in a list's filter panel.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
