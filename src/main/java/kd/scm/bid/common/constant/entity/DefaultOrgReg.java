package kd.scm.bid.common.constant.entity;

/**
 * 默认组织注册信息
 */
public class DefaultOrgReg {

    private final String appId;
    private final String orgViewType;
    private final String formId;

    public DefaultOrgReg(String appId, String orgViewType, String formId) {
        this.appId = appId;
        this.orgViewType = orgViewType;
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
