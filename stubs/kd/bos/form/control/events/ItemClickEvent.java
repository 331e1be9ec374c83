// Stand-in for the host platform's class: a toolbar item was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    /** The operation the item runs: its key without the toolbar prefix ("bar_", "tbl"). */
    public String getOperationKey() {
        return itemKey.replaceFirst("^(bar_|tbl)", "");
    }
}
