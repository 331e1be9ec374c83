// Stand-in for the host platform's interface: hears a reference field's picker before it opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
