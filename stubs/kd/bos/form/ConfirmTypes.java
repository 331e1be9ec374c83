// Stand-in for the host platform's enum: the kinds of confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
