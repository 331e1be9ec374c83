// Stand-in for the host platform's class: what a list is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The stand-in checks no rights on a list. */
    public void setHasRight(boolean hasRight) {
    }

    /** The stand-in's list has no quick filter, frequent or used panels to show. */
    public void setShowQuickFilter(boolean show) {
    }

    public void setShowFrequent(boolean show) {
    }

    public void setShowUsed(boolean show) {
    }

    public void setShowFilter(boolean show) {
    }

    /** The org the list's base data is used under; the stand-in's base data serves every org. */
    public void setUseOrgId(long useOrgId) {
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
