// Stand-in for the host platform's class: what a list is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private TreeFilterParameter treeFilterParameter = new TreeFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The stand-in checks no rights on a list. */
    public void setHasRight(boolean hasRight) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }
}
