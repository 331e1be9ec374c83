// Stand-in for the host platform's interface: listens to uploads into an attachment control.
package kd.bos.form.control.events;

public interface UploadListener {

    /** Files were removed from the control. */
    default void remove(UploadEvent evt) {
    }
}
