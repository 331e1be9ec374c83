// Stand-in for the host platform's interface: listens to hyperlink clicks on a grid's fields.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
