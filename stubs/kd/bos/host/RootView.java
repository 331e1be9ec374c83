// The host platform's stand-in: the main page. Its showForm opens a registered form as the platform does.
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class RootView extends FormView {

    public RootView() {
        super(main(), null);
    }

    private static FormShowParameter main() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("main");
        return parameter;
    }
}
