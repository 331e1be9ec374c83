// Stand-in for the host platform's class: an attachment is about to be removed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentRemoveEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeAttachmentRemoveEvent(Object source) {
        super(source);
    }
}
