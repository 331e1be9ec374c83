// Stand-in for the host platform's class: a control on a form.
package kd.bos.form.control;

public class Control {
}
