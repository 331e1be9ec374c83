// Stand-in for the host platform's interface: who listens to a countdown (the stand-in never ends one).
package kd.bos.ext.form.control.events;

public interface CountDownListener {
}
