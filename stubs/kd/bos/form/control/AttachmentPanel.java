// Stand-in for the host platform's class: a form's panel of attached files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user removes files (maps of "url", "name", ...) from the panel: the listeners hear it. */
    public void remove(Object... urls) {
        UploadEvent event = new UploadEvent(this, urls);
        uploadListeners.forEach(listener -> listener.remove(event));
    }
}
