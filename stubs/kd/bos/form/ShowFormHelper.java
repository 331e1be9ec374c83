// Stand-in for the host platform's class: builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The stand-in opens a lookup list like any other list. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        return parameter;
    }
}
