// Stand-in for the host platform's class: an image control; the user may click it as a button.
package kd.bos.form.control;

public class Image extends Button {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
