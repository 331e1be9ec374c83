// Stand-in for the host platform's class: a progress bar. Once started, the host's timer ticks it
// (tick) and each tick asks the listeners for the new percent and text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    /** One tick of the host's timer: nothing before start, else the listeners set the percent and text. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        listeners.forEach(listener -> listener.onProgress(event));
        setPercent(event.getProgress(), event.getText());
    }
}
