// Stand-in for the host platform's enum: the answer to a confirm; OK answers as Yes.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
