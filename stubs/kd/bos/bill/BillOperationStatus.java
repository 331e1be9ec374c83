// Stand-in for the host platform's enum: the status a bill view shows its data in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
