// Stand-in for the host platform's class: one message-center notice, as built by its sender.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String type;
    private Long senderId;
    private String senderName;
    private List<Long> userIds;
    private Long bizDataId;
    private String entityNumber;
    private String operation;
    private String title;
    private String content;
    private boolean signleEmail;
    private String tplScene;
    private String contentUrl;
    private String notifyType;

    public void setType(String type) {
        this.type = type;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSignleEmail(boolean signleEmail) {
        this.signleEmail = signleEmail;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getNotifyType() {
        return notifyType;
    }
}
