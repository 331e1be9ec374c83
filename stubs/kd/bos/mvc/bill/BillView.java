// The host platform's stand-in: a shown bill. The bill status the plug-ins set shows in the show parameter's
// status.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        if (status == BillOperationStatus.VIEW || status == BillOperationStatus.SUBMIT
                || status == BillOperationStatus.AUDIT) {
            parameter.setStatus(OperationStatus.VIEW);
        } else if (status == BillOperationStatus.EDIT) {
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
    }
}
