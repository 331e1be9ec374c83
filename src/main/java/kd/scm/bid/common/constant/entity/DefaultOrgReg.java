/*
 * Holds one default-organization registration: app, org view type and form id are fixed at
 * construction, while the filter controls and org field are set only by the five-argument
 * constructor.
 */
package kd.scm.bid.common.constant.entity;

import kd.bos.list.ControlFilters;

/**
 * 默认组织注册信息
 */
public class DefaultOrgReg {

    private final String appId;
    private final String orgViewType;
    private final String formId;
    /**
     * Stays null when the three-argument constructor was used, so getControlFilters and
     * getOrgField then return null.
     */
    private ControlFilters controlFilters;
    private String orgField;

    public DefaultOrgReg(String appId, String orgViewType, String formId) {
        this.appId = appId;
        this.orgViewType = orgViewType;
        this.formId = formId;
    }

    /** A list's registration: its filter controls and the org field among them. */
    public DefaultOrgReg(String appId, String orgViewType, String formId, ControlFilters controlFilters,
            String orgField) {
        // Delegates to the three-argument constructor first so both constructors fill the fixed
        // fields the same way.
        this(appId, orgViewType, formId);
        this.controlFilters = controlFilters;
        this.orgField = orgField;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public String getOrgField() {
        return orgField;
    }

    public String getFormId() {
        return formId;
    }
}
