/*
 * Drives the edit form of a project-cancellation bill. When the form is opened with a bidProjectId
 * parameter, it fills the project, bid mode and org from the loaded project, and it sets a
 * generated number if a coding rule applies. Before each operation it runs permission, cause,
 * workflow, status and number checks, any of which may cancel the operation. After each operation
 * it saves cached temporary attachments and recomputes which buttons and fields are visible or
 * editable from the bill status. The page-cache key replayflag makes the fill run only once, and
 * getAppId supplies the prefix used to build the entity and coding-rule keys.
 */
package kd.scm.bid.formplugin.bill.cancel;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.common.util.ReWfUtil;

/**
 * @Description 项目作废
 */
public class BidProjectCancel extends AbstractBillPlugIn {

    /**
     * 预打开事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * 绑定数据之前，判断是从列表还是新增，如果从新增，那么获取引入的对象信息
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A missing parameter or the value "-1" means no project was passed, so the form keeps
        // whatever the model already holds.
        Object bidProjectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        if (bidProjectId == null) {
            return;
        }
        String bidPkStr = bidProjectId.toString();
        if ("-1".equals(bidPkStr)) {
            return;
        }
        // The flag is written at the end of this method, so later bind passes on the same page
        // skip the fill; a failed refresh removes it so the fill can run again.
        String replayflag = this.getView().getPageCache().get("replayflag");//已初始化过则不再重复执行
        if (StringUtils.isNotBlank(replayflag)) {
            return;
        }
        String appId = this.getAppId();
        // Only the "rebm" app gets a prefixed form id: "rebm" loads "rebm_bidproject_f7", while
        // "bid" loads plain "bidproject_f7".
        String formId = "bidproject_f7";
        if (StringUtils.equals("rebm", appId)) {
            formId = appId + "_" + formId;
        }

        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.parseLong(bidPkStr), formId);
        // The project, bid mode and org must be in pageData before the coding-rule calls below,
        // because those calls evaluate the rule against this same data entity.
        DynamicObject pageData = this.getView().getModel().getDataEntity(true);
        pageData.set("bidproject", bidProject);
        pageData.set("bidmode", bidProject.getDynamicObject("bidmode"));
        pageData.set("org", bidProject.getDynamicObject("org"));
        // The rule key is appId plus "_projectcancel", which is "bid_projectcancel" here; if no
        // rule exists or none resolves, number stays blank and beforeDoOperation will block
        // operations until it is filled.
        boolean exist = CodeRuleServiceHelper.isExist(appId + "_projectcancel", pageData, null);
        if (exist) {
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(appId + "_projectcancel", pageData, null);
            if (codeRule != null) {
                String billno = CodeRuleServiceHelper.getNumber(codeRule, pageData);
                pageData.set("number", billno);
            }
        }
        this.getView().getPageCache().put("replayflag", "-1");
    }

    /**
     * 数据绑定之后，设置可见性
     */
    @Override
    public void afterBindData(EventObject e) {
        // Button and field states depend on billstatus, so they are recomputed once the bound data
        // is in the model.
        this.setEnableOrVisiable();
    }

    /**
     * 操作执行前进行相应校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //校验是否有操作权限
        String checkP = this.checkPermisstion(operateKey);
        if (!StringUtils.isBlank(checkP)) {
            this.getView().showConfirm(checkP, MessageBoxOptions.OK);
            args.setCancel(true);
            return;
        }
        //刷新前校验单据能否加载，加载失败则取消刷新并清除初始化标识
        if (StringUtils.equals("refresh", operateKey)) {
            // Reloading by primary key checks that the stored bill can still be read; any
            // exception cancels the refresh and clears replayflag, so the next bind runs the
            // project fill again.
            try {
                BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), this.getAppId() + "_projectcancel");
            } catch (Exception e) {
                args.setCancel(true);
                this.getView().getPageCache().remove("replayflag");
                return;
            }
        }

        // Every key except save, including refresh, submit and audit, requires a non-blank cause.
        if (!StringUtils.equals(operateKey, "save")) {
            String cause = this.getView().getModel().getDataEntity(true).getString("cause");
            if (StringUtils.isBlank(cause)) {
                this.getView().showTipNotification(ResManager.loadKDString("作废原因不能为空，请填写。", "BidProjectCancel_9", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // Submit-and-audit is only offered when no approval workflow is enabled for the entity and
        // the bill is still in status "A", which the message calls temporary-saved.
        if (StringUtils.equals(operateKey, "submitandauti")) {
            boolean flag = ReWfUtil.hasEableProcess(this.getAppId() + "_projectcancel");
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("已经启动审批流，无法操作提交并审核。", "BidProjectCancel_10", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
            if (!"A".equals(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("非暂存状态，不能进行提交并审核。", "BidProjectCancel_11", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if (StringUtils.equals("audit", operateKey)) {
            // The audit date and auditor (the current user loaded as bos_user) are written into
            // the model before the operation runs, so the audit saves them with the bill.
            this.getView().getModel().getDataEntity(true).set("auditdate", new Date());
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            this.getView().getModel().getDataEntity(true).set("auditor", user);
        }
        // The number check applies to all keys, save included, and catches bills where no coding
        // rule supplied a number.
        String number = this.getView().getModel().getDataEntity(true).getString("number");
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("作废编码不能为空，请填写。", "BidProjectCancel_12", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    /**
     * 操作执行完成之后保存临时附件并刷新可见性
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after any operation, so attachments uploaded into the page cache are attached to
        // the bill's primary key once it has one.
        this.saveFile();
        this.setEnableOrVisiable();
    }

    /**
     * 能操作的权限校验
     */
    public String checkPermisstion(String opkey) {
        // Returns an empty string when allowed, or a localized message when denied; only the keys
        // save, submit, delete, audit and submitandauti are checked, and any other key returns "".
        // The org must already be set on the model, because its primary key is cast to Long.
        String appId = this.getAppId();
        Long orgId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();
        String entityName = appId + "_projectcancel";
        if ("save".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("QXX0196", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有保存的权限，请联系管理员。", "BidProjectCancel_13", "scm-bid-formplugin", new Object[0]);
            }
        }
        if ("submit".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("QXX0009", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交的权限，请联系管理员。", "BidProjectCancel_14", "scm-bid-formplugin", new Object[0]);
            }
        }
        if ("delete".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("QXX0004", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有删除的权限，请联系管理员。", "BidProjectCancel_15", "scm-bid-formplugin", new Object[0]);
            }
        }
        if ("audit".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("QXX0006", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有审核的权限，请联系管理员。", "BidProjectCancel_16", "scm-bid-formplugin", new Object[0]);
            }
        }
        if ("submitandauti".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("CANEEL-OP", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交并审核的权限，请联系管理员。", "BidProjectCancel_17", "scm-bid-formplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * 存储附件
     */
    public void saveFile() {
        // Temporary attachments are cached as a JSON map under "TampAttCache" plus the page id; an
        // empty entry means nothing was uploaded and nothing is saved.
        IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
        String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());
        if (!StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = (Map) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            AttachmentServiceHelper.saveTempAttachments(this.getView().getFormShowParameter().getFormId(), this.getModel().getDataEntity().getPkValue(), this.getModel().getDataEntityType().getAppId(), attachmentInfo);
        }
    }

    /**
     * 设置可见性
     */
    public void setEnableOrVisiable() {
        // When a workflow is enabled, submitandauti is hidden here and hidden again inside each
        // branch that would otherwise make it visible.
        boolean subAndAutiFlag = ReWfUtil.hasEableProcess(this.getAppId() + "_projectcancel");
        if (subAndAutiFlag) {
            this.getView().setVisible(false, new String[]{"submitandauti"});
        } else {
            this.getView().setVisible(true, new String[]{"submitandauti"});
        }

        String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
        // A blank or "A" status is treated as a draft: audit is hidden, save and the submits are
        // usable, unsubmit is disabled, and the data fields are unlocked.
        if (StringUtils.isBlank(billstatus) || "A".equals(billstatus)) {
            this.getView().setVisible(false, new String[]{"audit"});
            this.getView().setEnable(true, new String[]{"save", "submit", "submitandauti"});
            this.getView().setVisible(true, new String[]{"save", "submit", "submitandauti"});
            if (subAndAutiFlag) {
                this.getView().setVisible(false, new String[]{"submitandauti"});
            }
            this.getView().setEnable(false, new String[]{"unsubmit"});
            this.lockComponse(true);
        } else {
            //已提交
            if (StringUtils.equals(billstatus, "B")) {
                // In submitted status, save is hidden, the submit buttons are shown but disabled,
                // unsubmit is enabled and the fields are locked.
                this.getView().setVisible(false, new String[]{"save"});
                this.getView().setEnable(false, new String[]{"submit", "submitandauti"});
                this.getView().setVisible(true, new String[]{"audit", "submit", "submitandauti"});
                if (subAndAutiFlag) {
                    this.getView().setVisible(false, new String[]{"submitandauti"});
                }
                this.getView().setEnable(true, new String[]{"unsubmit"});
                this.lockComponse(false);
            } else {
                // Any other status, for example "C", which the list plugin describes as audited,
                // disables every action and locks the fields.
                this.getView().setVisible(false, new String[]{"save"});
                this.getView().setVisible(false, new String[]{"submit", "audit"});
                this.getView().setEnable(false, new String[]{"submit", "submitandauti", "unsubmit", "audit"});
                this.lockComponse(false);
            }
        }
    }

    /**
     * 锁定界面组件
     */
    public void lockComponse(boolean flag) {
        // A flag of true enables the fields and false locks them.
        this.getView().setEnable(flag, new String[]{"number", "bidproject", "bidmode", "cause", "attachmentpanelap"});
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        boolean exist = CodeRuleServiceHelper.isExist(this.getAppId() + "_projectcancel", dataEntity, null);
        // Only when unlocking, and only if a coding rule exists, the number field's editability is
        // overridden by the rule's isModifiable setting; for example, a non-modifiable rule leaves
        // number disabled even on a draft.
        if (flag && exist) {
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(this.getAppId() + "_projectcancel", dataEntity, null);
            if (codeRule != null) {
                Boolean isModifiable = codeRule.getIsModifiable();
                this.getView().setEnable(isModifiable, new String[]{"number"});
            }
        }
    }

    /**
     * 获取AppId
     */
    public String getAppId() {
        // Subclasses can override this to retarget every "_projectcancel" key built from it;
        // "rebm" also changes the project form id in beforeBindData.
        return "bid";
    }
}
