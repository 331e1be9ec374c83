// Stand-in for the host platform's class: what a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String serviceAppId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private String caption;
    private String parentFormId;

    private String pageId;

    /** The page of the form shown with this parameter; the host sets it when it opens the form. */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The stand-in checks no rights on the opened form. */
    public void setHasRight(boolean hasRight) {
    }

    /** The form id of the form that opened this one; the host sets it on showing. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** The parameter itself, as the platform's older accessor gives it. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    /** The app the form is shown under. */
    public void setAppId(String appId) {
        setServiceAppId(appId);
    }

    /** A parameter from its map form: "formId", "pkId" (a bill's, which opens that bill) and the other keys as custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = map.containsKey("pkId") ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId((String) entry.getValue());
            } else if ("pkId".equals(entry.getKey())) {
                ((kd.bos.bill.BillShowParameter) parameter).setPkId(entry.getValue());
            } else {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }
}
