/*
 * A list plugin for project-cancellation bills. setFilter limits the rows to the bidproject id
 * passed as a custom parameter and caches that id in the page cache. For the four operation keys
 * in ENABLE_OP, beforeDoOperation loads the first selected bill and checks permission, cause,
 * workflow, status and number, cancelling with a tip when a check fails. afterDoOperation then
 * refreshes the view so status changes show up.
 */
package kd.scm.bid.formplugin.bill.cancel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.common.util.ReWfUtil;

/**
 * @Description 项目作废列表
 */
public class BidProjectCancelList extends AbstractListPlugin {
    /**
     * Only these keys are validated in beforeDoOperation; any other key, such as delete, passes
     * through this plugin without checks.
     */
    public static final Set<String> ENABLE_OP = new HashSet<>(16);

    static {
        ENABLE_OP.add("save");
        ENABLE_OP.add("submit");
        ENABLE_OP.add("audit");
        ENABLE_OP.add("submitandauti");
    }

    /**
     * 过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // A blank id leaves the filters untouched; otherwise rows are filtered to bidproject equal
        // to the parsed long, and the id is cached under "bidProjectId".
        String bidProjectId = this.getView().getFormShowParameter().getCustomParam("bidproject").toString();
        List<QFilter> qFilters = e.getQFilters();
        if (StringUtils.isBlank(bidProjectId)) {
            return;
        }
        qFilters.add(new QFilter("bidproject", "=", Long.parseLong(bidProjectId)));
        this.getView().getPageCache().put("bidProjectId", bidProjectId);
    }

    /**
     * 操作执行之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (!ENABLE_OP.contains(operateKey)) {
            return;
        }
        ListSelectedRowCollection currentSelectedRowInfo = args.getListSelectedData();
        // A null or empty selection cancels the operation with a prompt to pick a row.
        if (currentSelectedRowInfo == null || currentSelectedRowInfo.size() <= 0) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BidProjectCancelList_0", "scm-bid-formplugin", new Object[0]));
        } else {
            // Only the first selected row is loaded and checked, even when several rows are
            // selected.
            Object primaryKeyValue = currentSelectedRowInfo.get(0).getPrimaryKeyValue();
            DynamicObject cancelDyn = BusinessDataServiceHelper.loadSingle(primaryKeyValue, this.getAppId() + "_projectcancel");
            //校验是否有权限
            String checkP = this.checkPermisstion(operateKey, cancelDyn);
            if (!StringUtils.isBlank(checkP)) {
                this.getView().showTipNotification(checkP);
                args.setCancel(true);
                return;
            }
            //校验作废原因是否为空
            String cause = cancelDyn.getString("cause");
            if (StringUtils.isBlank(cause)) {
                this.getView().showTipNotification(ResManager.loadKDString("作废原因不能为空，请填写。", "BidProjectCancelList_11", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //提交并审核：校验未启用审批流且状态为"暂存"
            if (StringUtils.equals(operateKey, "submitandauti")) {
                boolean flag = ReWfUtil.hasEableProcess(this.getAppId() + "_projectcancel");
                if (flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("已经启动审批流，无法操作提交并审核。", "BidProjectCancelList_12", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String billstatus = cancelDyn.getString("billstatus");
                if (!"A".equals(billstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("非暂存状态，不能进行提交并审核。", "BidProjectCancelList_13", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //已审核状态不可做操作
            String billstatus = cancelDyn.getString("billstatus");
            // Status "C" cancels the operation, and the number check below still runs.
            if (billstatus.equals("C")) {
                this.getView().showTipNotification(ResManager.loadKDString("处于审核状态，不允许操作！", "BidProjectCancelList_2", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            }
            //校验单据编码是否为空
            String number = cancelDyn.getString("number");
            if (StringUtils.isBlank(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("作废编码不能为空，请填写。", "BidProjectCancelList_14", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 执行操作之后刷新视图
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Reloads the list so changed statuses and numbers appear after any operation.
        this.getView().updateView();
    }

    /**
     * 权限校验
     */
    public String checkPermisstion(String opkey, DynamicObject cancelDyn) {
        String appId = this.getAppId();
        // The org comes from the loaded bill rather than a form model. save has no branch here, so
        // save always passes this check in the list, and delete is only checked when called with
        // that key.
        Long orgId = (Long) cancelDyn.getDynamicObject("org").getPkValue();
        String entityName = appId + "_projectcancel";
        if ("submit".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("QXX0009", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交的权限，请联系管理员。", "BidProjectCancelList_15", "scm-bid-formplugin", new Object[0]);
            }
        }
        if ("delete".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("QXX0004", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有删除的权限，请联系管理员。", "BidProjectCancelList_16", "scm-bid-formplugin", new Object[0]);
            }
        }
        if ("audit".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("QXX0006", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有审核的权限，请联系管理员。", "BidProjectCancelList_17", "scm-bid-formplugin", new Object[0]);
            }
        }
        if ("submitandauti".equals(opkey)) {
            boolean haspermission = PermissionHepler.checkPermission("CANEEL-OP", orgId, appId, entityName);
            if (!haspermission) {
                return ResManager.loadKDString("该用户没有提交并审核的权限，请联系管理员。", "BidProjectCancelList_18", "scm-bid-formplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * 获取AppId
     */
    public String getAppId() {
        // This is the prefix for the "_projectcancel" entity key used when loading the bill and
        // checking permission and workflow.
        return "bid";
    }
}
