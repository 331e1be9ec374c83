/*
 * Edit-form plugin for a bid project announcement that extends a base announcement plugin and ties
 * the announcement's signing deadline to its linked project. After data binding and after every
 * operation, visiableAnn sets which publish buttons and content fields are visible or editable,
 * based on bill status and publish status. Around the saveproject, submit and submitaudit
 * operations, the deadline is checked and then copied into the project's enrolldeadline. When
 * signendtime or publishdate is edited, propertyChanged checks the dates against each other and
 * against later project milestones through compareDate. A valid new deadline is written into the
 * announcement text.
 */
package kd.scm.bid.formplugin.bill.announcement;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidProjectDateEnum;
import kd.scm.bid.formplugin.bill.BidProjectAnnouncementEditUI;

public class NewBidProjectAnnouncementEditUI extends BidProjectAnnouncementEditUI {

    @Override
    public void beforeBindData(EventObject e) {
        // Runs after the base handler, so the status-based settings in visiableAnn are applied on
        // top of whatever the parent set.
        super.beforeBindData(e);
        visiableAnn();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject model = this.getModel().getDataEntity(true);
        //点击“保存项目”时，投标报名截止时间不能为空
        if (StringUtils.equals(operateKey, "saveproject")) {
            Date signendtime = model.getDate("signendtime");
            if (signendtime == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("投标报名截止时间不允许为空。", "NewBidProjectAnnouncementEditUI_1",
                                "scm-bid-formplugin", new Object[0]));
                // Cancelling and returning stops the save from going ahead with no deadline.
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject model = this.getModel().getDataEntity(true);
        if (StringUtils.equals(operateKey, "saveproject")) {
            // 获取项目id
            String bidProjectId = model.getString("bidproject");
            Date signendtime = model.getDate("signendtime");
            // 保存项目
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(bidProjectId),
                    getAppId() + "_project");
            // Unlike the submit branch, this branch copies the deadline without a null test and
            // relies on the check in beforeDoOperation.
            bidProject.set("enrolldeadline", signendtime);
            SaveServiceHelper.save(new DynamicObject[] { bidProject });
        } else if (StringUtils.equals(operateKey, "submitaudit")
                || StringUtils.equals(operateKey, "submit")) {
            // 获取项目id
            String bidProjectId = model.getString("bidproject");

            // 加载项目
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(bidProjectId),
                    EntityMetadataCache
                            .getDataEntityType(FormTypeConstants.getFormConstant("project", this.getClass())));

            Date signendTime = model.getDate("signendtime");
            // On submit, an empty deadline leaves the project's enrolldeadline unchanged and
            // nothing is saved.
            if (signendTime != null) {
                bidProject.set("enrolldeadline", signendTime);
                SaveServiceHelper.save(new DynamicObject[] { bidProject });
            }
        }
        // An operation may change billstatus or publishstatus, so the visibility and enable rules
        // are applied again.
        visiableAnn();
    }

    /**
     * @Description 可见及可编辑性设置
     */
    public void visiableAnn() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
        String publishstatus = dataEntity.getString("publishstatus");
        // Status C shows both publish and revoke; publish status L then decides which of the two
        // can be clicked.
        if (StringUtils.equals("C", billstatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "bar_submit", "revokeanno" });
            // 发布状态为L：“发布”置灰，“撤销发布”可用
            if (StringUtils.equals("L", publishstatus)) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "bar_submit" });
                this.getView().setEnable(Boolean.TRUE, new String[] { "revokeanno" });
            }
            // 其他发布状态：“发布”可用，“撤销发布”置灰
            else {
                this.getView().setEnable(Boolean.TRUE, new String[] { "bar_submit" });
                this.getView().setEnable(Boolean.FALSE, new String[] { "revokeanno" });
            }
        }

        // 单据状态为A：正文、公告标题、公告模板、附件区域可编辑
        if (StringUtils.equals("A", billstatus)) {
            this.getView().setEnable(Boolean.TRUE, new String[] { "richtexteditorap", "annotitle", "bidanntemplate",
                    "attachmentpanel", });
            // The code rule is looked up for the announcement entity, "bid_project_announcement",
            // against the current data.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(this.getAppId() + "_project_announcement",
                    dataEntity, null);
            if (codeRule != null) {
                Boolean isModifiable = codeRule.getIsModifiable();
                // If no code rule is found, or the rule is modifiable, this method leaves billno's
                // enabled state as it is.
                if (!isModifiable) {
                    // 公告编号编码规则为不可修改，编号-置灰
                    this.getView().setEnable(isModifiable, new String[] { "billno" });
                }
            }
        } else {
            // In any status other than A, billno is locked together with the content fields.
            this.getView().setEnable(Boolean.FALSE, new String[] { "richtexteditorap", "billno", "annotitle",
                    "bidanntemplate", "attachmentpanel" });
        }

    }

    /**
     * @Description 投标报名截止时间、发布时间改动时校验，并更新公告内容中的截止时间。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is examined.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        IDataEntityProperty pro = e.getProperty();
        String filedName = pro.getName();
        DynamicObject model = this.getModel().getDataEntity(true);
        // This early return also ends the re-entrant calls caused by the setValue(..., null)
        // resets below, because their new value is null.
        if (newVal == null || (newVal != null && newVal.equals(oldVal))) {
            return;
        }

        if (StringUtils.equals(filedName, "signendtime")) {
            Date publishDate = model.getDate("publishdate");
            // A deadline equal to the publish date is allowed; only a publish date strictly later
            // than the new deadline is rejected.
            if (publishDate != null && publishDate.after((Date) newVal)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("投标报名截止时间必须晚于等于发布时间。", "NewBidProjectAnnouncementEditUI_5",
                                "scm-bid-formplugin", new Object[0]));
                this.getModel().setValue("signendtime", null);
                return;
            }
            // 获取项目id
            String bidProjectId = model.getString("bidproject");
            // 加载项目
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(bidProjectId),
                    getAppId() + "_project");

            // 投标报名截止时间须早于等于项目中其后各节点的时间
            if (compareDate("enrolldeadline", (Date) newVal, bidProject)) {
                this.getModel().setValue("signendtime", null);
                return;
            }

            DynamicObject template = model.getDynamicObject("bidanntemplate");
            String content = model.getString("content");
            // 当前项目公告公告内容为空
            if (StringUtils.isEmpty(content) && template != null) {
                content = template.getString("content");
            }
            String newDate = "";
            String oldDate = "";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (oldVal != null) {
                oldDate = simpleDateFormat.format((Date) oldVal);
            }
            if (newVal != null) {
                newDate = simpleDateFormat.format((Date) newVal);
            }
            // The old deadline is formatted the same way as the new one, so plain text replacement
            // swaps every exact occurrence of it; with no old value, the text is passed on
            // unchanged.
            if (StringUtils.isNotEmpty(oldDate)) {
                content = content.replace(oldDate, newDate);
            }
            StringBuilder buffer = new StringBuilder();
            buffer.append(content);
            // The inherited setProjectAnnocument receives the project key, the updated text and
            // the new deadline.
            this.setProjectAnnocument(bidProject.getPkValue(), null, buffer.toString(), (Date) newVal);
        } else if (StringUtils.equals(filedName, "publishdate")) {
            Date signendTime = model.getDate("signendtime");
            // Mirrors the deadline check: the two dates may be equal, but the publish date may not
            // be after the deadline.
            if (signendTime != null && signendTime.before((Date) newVal)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("发布时间必须早于等于投标报名截止时间。", "NewBidProjectAnnouncementEditUI_6",
                                "scm-bid-formplugin", new Object[0]));
                this.getModel().setValue("publishdate", null);
                return;
            }

        }
    }

    /**
     * 比较时间早晚，给定时间晚于项目中其后某节点时间时提示并返回true
     */
    public boolean compareDate(String dateType, Date date, DynamicObject bidProject) {
        // dateType must be an exact constant name, otherwise valueOf throws
        // IllegalArgumentException.
        BidProjectDateEnum curDate = BidProjectDateEnum.valueOf(dateType);
        int index = curDate.getIndex();
        // Only milestones with a higher index than the given one are compared; they are sorted
        // ascending so the earliest conflicting milestone is the one reported.
        List<BidProjectDateEnum> dates4Early = Arrays.stream(BidProjectDateEnum.values())
                .filter(p -> p.getIndex() > index).collect(Collectors.toList());
        Collections.sort(dates4Early, (d1, d2) -> d1.getIndex() - d2.getIndex());
        for (BidProjectDateEnum date4Project : dates4Early) {
            // Each constant's name doubles as the project field that holds that milestone's date.
            Date compareDate = bidProject.getDate(date4Project.name());
            // The technical and commercial document end dates are never compared.
            if ("technicaldocenddate".equals(date4Project.name())
                    || "commercialdocenddate".equals(date4Project.name())) {
                continue;
            }
            // Empty milestone dates are skipped, and an equal date passes. For example, if the
            // next milestone is set one hour before the new deadline, its alias is shown in the
            // tip and true is returned.
            if (compareDate != null && compareDate.before(date)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("投标报名截止时间须早于等于%s。",
                                "NewBidProjectAnnouncementEditUI_7", "scm-bid-formplugin", new Object[0]),
                                date4Project.getAlias()));
                return true;
            }
        }
        return false;
    }

    @Override
    public String getAppId() {
        // This value is the prefix of the entity numbers built above, "bid_project" and
        // "bid_project_announcement".
        return "bid";
    }

}
