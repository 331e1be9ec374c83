/*
 * Rules and side effects for business-talk rounds. Two validators cancel a pending operation with
 * a tip when the talk's status or round forbids it. One method resets pending decision bills after
 * an unaudit, and one stamps or clears the audit fields. The validators and the auditor setter use
 * the fixed bid_bustalk entity, while the decision reset builds its entity names from the app id.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 商务谈判工具
 */
public class BidBustalkUtil {

    private static final String ENTITY = "bid_bustalk";

    /**
     * 反审核校验：只有已审核的最新一轮谈判可以反审核。
     */
    public void validatorUnaudit(IFormView view, BeforeDoOperationEventArgs args, DynamicObject bustalk) {
        // With no talk loaded, the operation goes ahead unchecked.
        if (bustalk == null) {
            return;
        }
        if (!BillStatusEnum.AUDITED.getVal().equals(bustalk.getString("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("您选择的记录为非“已审核”状态，不允许反审核。", "BidBustalkUtil_0", "scm-bid-formplugin"));
            args.setCancel(true);
            return;
        }
        // For example, if round 2 of a project is selected and a round 3 exists for the same
        // project, the unaudit is cancelled. Only the latest round can be unaudited.
        if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("bidproject", "=", bustalk.getDynamicObject("bidproject").getPkValue()),
                new QFilter("judge_num", ">", bustalk.getInt("judge_num"))})) {
            view.showTipNotification(ResManager.loadKDString("已生成下一轮谈判，不允许反审核。", "BidBustalkUtil_1", "scm-bid-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 提交校验：只有暂存的谈判可以提交。
     */
    public void validatorSubmit(IFormView view, BeforeDoOperationEventArgs args, DynamicObject bustalk) {
        if (bustalk == null) {
            return;
        }
        // Any other status, including submitted or audited, cancels the submit.
        if (!BillStatusEnum.SAVE.getVal().equals(bustalk.getString("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("您选择的记录为非“暂存”状态，不允许提交。", "BidBustalkUtil_2", "scm-bid-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 反审核后回退：谈判结果带入的未审核定标单回到未开始，待按谈判结果重新编制。
     */
    public void unauditPriceToDecision(IDataModel model, IFormView view, String appId) {
        // The view must be a list view, since the selected rows come from the list and not from
        // the model.
        for (ListSelectedRow row : ((IListView) view).getSelectedRows()) {
            DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), appId + "_bustalk", "id,bidproject");
            if (bustalk == null) {
                continue;
            }
            // Only decisions in the save or submit status are reset. Audited decisions keep their
            // status.
            DynamicObject[] decisions = BusinessDataServiceHelper.load(appId + "_decision", "id,billstatus", new QFilter[]{
                    new QFilter("bidproject", "=", bustalk.getDynamicObject("bidproject").getPkValue()),
                    new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal()})});
            for (DynamicObject decision : decisions) {
                decision.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
            }
            // Each talk saves its own batch, so talks that share a project may load and reset the
            // same decisions again.
            SaveServiceHelper.save(decisions);
        }
    }

    /**
     * 设置（或清空）谈判单的审核人和审核日期
     */
    public void setBustalkAuditor(long id, Object auditor, Date auditDate) {
        // An id that matches no talk is ignored without a message.
        DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (bustalk == null) {
            return;
        }
        // Passing null for both values clears them, which is how an unaudit can remove the stamp.
        bustalk.set("auditor", auditor);
        bustalk.set("auditdate", auditDate);
        SaveServiceHelper.save(new DynamicObject[]{bustalk});
    }
}
