// Stand-in for the host platform's class: builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A lookup list is a picker: it runs the picker's plug-ins, not those of the bill's list. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
