// Stand-in for the host platform's class: a group of entry grid columns under one header.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Control> {

    /** The group's description lists its columns under "columns". */
    public EntryFieldGroupAp() {
        super("columns");
    }
}
