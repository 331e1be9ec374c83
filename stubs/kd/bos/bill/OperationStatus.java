// Stand-in for the host platform's enum: the status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status as a number: its place in the order above. */
    public int getValue() {
        return ordinal();
    }
}
