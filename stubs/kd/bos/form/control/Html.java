// Stand-in for the host platform's class: a control showing HTML content (the platform spells it "Conent").
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getConent() {
        return content;
    }
}
