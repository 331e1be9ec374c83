// Stand-in for the host platform's class: the user opens the picker of a list's filter field; the
// plug-ins may narrow what it offers.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The filters on what the picker offers; a plug-in adds to them. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
