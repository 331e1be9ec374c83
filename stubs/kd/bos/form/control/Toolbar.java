// Stand-in for the host platform's class: a toolbar. The stand-in hands every toolbar click to every plug-in.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
    }
}
