// Stand-in for the host platform's interface: a shown list, as its plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The rows the user selected. */
    ListSelectedRowCollection getSelectedRows();

    /** The row the user is on (the last clicked or selected), or null. */
    ListSelectedRow getCurrentSelectedRowInfo();

    /** Shows the rows afresh. */
    void refresh();

    String getBillFormId();
}
