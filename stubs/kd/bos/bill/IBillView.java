// Stand-in for the host platform's interface: a shown bill.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
