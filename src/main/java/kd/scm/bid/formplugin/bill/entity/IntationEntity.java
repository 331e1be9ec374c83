/*
 * Plain holder for an invitation message. It carries the invitation, project and section
 * identifiers and names, the supplier name and comment, a type, and the ids of the users who
 * receive the message.
 */
package kd.scm.bid.formplugin.bill.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请消息实体
 */
public class IntationEntity {


    // 邀请id
    private String invitationid;
    // 标段名称
    private String sectionName;
    // 项目名称
    private String projectname;
    // 项目id
    private Object projectId;
    // 供应商名称
    private String supplierName;
    //邀请说明
    private String suppliercomment;
    // 接受者id list
    private List<Long> receiveuserIdList = new ArrayList<>();
    // 类型
    private String type;


    public String getInvitationid() {
        return invitationid;
    }

    public void setInvitationid(String invitationid) {
        this.invitationid = invitationid;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getProjectname() {
        return projectname;
    }

    public void setProjectname(String projectname) {
        this.projectname = projectname;
    }

    public Object getProjectId() {
        return projectId;
    }

    /**
     * The project id is typed Object, so it holds whatever key type the caller passes.
     */
    public void setProjectId(Object projectId) {
        this.projectId = projectId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * The list starts empty, so receivers can be added without calling the setter first. The
     * getter returns the stored list itself, so adding to it changes this entity.
     */
    public List<Long> getReceiveuserIdList() {
        return receiveuserIdList;
    }

    /**
     * Replaces the stored reference rather than copying the elements. Later changes to the passed
     * list therefore show through this entity.
     */
    public void setReceiveuserIdList(List<Long> receiveuserIdList) {
        this.receiveuserIdList = receiveuserIdList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSuppliercomment() {
        return suppliercomment;
    }

    public void setSuppliercomment(String suppliercomment) {
        this.suppliercomment = suppliercomment;
    }
}
