// Stand-in for the host platform's enum: the buttons of a confirm.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    OK,
    YesNo
}
