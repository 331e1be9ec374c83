// Stand-in for the host platform's interface: hears a reference field's picker after a choice.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
