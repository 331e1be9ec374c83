// Stand-in for the host platform's class: a countdown control; it keeps the duration it was started with.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean started;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    /** Seconds to count down. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        started = true;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isStarted() {
        return started;
    }
}
