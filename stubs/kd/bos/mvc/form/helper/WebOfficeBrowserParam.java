// Stand-in for the host platform's class: what the online document editor opens, a form and its params.
package kd.bos.mvc.form.helper;

import java.util.HashMap;
import java.util.Map;

public class WebOfficeBrowserParam {

    private final String formId;
    private Map<String, Object> params = new HashMap<>();

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
