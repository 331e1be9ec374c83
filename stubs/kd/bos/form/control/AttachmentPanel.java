// Stand-in for the host platform's class: a form's panel of attached files.
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
