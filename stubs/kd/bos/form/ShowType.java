// Stand-in for the host platform's enum: the ways a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    NewTabPage,
    NewWindow,
    InContainer,
    Floating
}
