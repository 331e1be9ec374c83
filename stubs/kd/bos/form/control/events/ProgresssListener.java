// Stand-in for the host platform's interface: hears each tick of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
