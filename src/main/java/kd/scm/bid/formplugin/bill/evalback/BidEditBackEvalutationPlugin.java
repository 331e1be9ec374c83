/*
 * Edit-form plugin for a re-evaluation bill, built on the rebid edit plugin and fixed to the "bid"
 * app. Before binding, it shows or hides the rebid button from the root org's "enable" parameter.
 * It also fills the round label when that label is blank. Before any operation, it asks
 * ReBackBidUtil whether an unfinished rebid bill exists for the project, and cancels if one does.
 * Opening the rebid list or edit form needs the project's opened bid-open bill, which getBidOpen
 * finds by matching the bill's evaluation type.
 */
package kd.scm.bid.formplugin.bill.evalback;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.BidEditBackBidEditPlugin;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 重新评标编辑页面
 * 继承重新回标编辑页面
 */
public class BidEditBackEvalutationPlugin extends BidEditBackBidEditPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parameter is read at the root org, not the bill's org, so one setting governs every
        // bill.
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        //是否显示重新回标按钮
        if (enable) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"rebackbid"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rebackbid"});
        }
        //界面的轮次
        DynamicObject eadEntity = this.getView().getModel().getDataEntity(true);
        String listrounds = eadEntity.getString("listrounds");
        // The round is computed only when the label is empty, so a label that was already saved is
        // never recounted.
        if (StringUtils.isBlank(listrounds)) {
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            // Both fields must hold values, because toString is called on them directly.
            String evaltype = this.getModel().getValue("evaltype").toString();
            String billstatus = this.getModel().getValue("billstatus").toString();
            this.setRoundNumber(bidProject, evaltype, billstatus);
        }
    }

    /**
     * 操作前校验是否存在未完成的重新回标单
     *
     * @param args beforeDoOp
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject eadEntity = this.getView().getModel().getDataEntity(true);
        Object bidproject = eadEntity.getDynamicObject("bidproject").getPkValue();
        // The operation key is passed through, so ReBackBidUtil decides which operations the check
        // applies to.
        boolean exsitBackBid = new ReBackBidUtil(this.getAppId()).checkEvalutionOp(operateKey, bidproject);
        if (exsitBackBid) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未完成的重新回标单，不允许操作。", "BidEditBackEvalutationPlugin_0", "scm-bid-formplugin", new Object[0]));
            // Cancelling here stops the operation before it runs, and the tip tells the user why.
            args.setCancel(true);
            return;
        }
    }

    /**
     * 打开重新回标列表
     *
     * @param dataEntity
     */
    @Override
    public void openBackBidList(DynamicObject dataEntity) {
        DynamicObject entity = this.getView().getModel().getDataEntity(true);
        Object bidopenid = entity.get("bidopenid");
        // A bid-open id stored on the bill is used directly. The lookup is only a fallback.
        if (bidopenid != null) {
            new ReBackBidUtil(this.getAppId()).openReBackBidList(bidopenid, this.getView());
        } else {
            DynamicObject bidOpenDyn = this.getBidOpen();
            // A null result means getBidOpen has already shown its tip, so nothing is opened.
            if (bidOpenDyn != null) {
                new ReBackBidUtil(this.getAppId()).openReBackBidList(bidOpenDyn.getPkValue(), this.getView());
            }
        }
    }

    /**
     * 设置评标轮次
     *
     * @param project
     * @param evaltype
     * @param billstatus
     */
    public void setRoundNumber(DynamicObject project, String evaltype, String billstatus) {
        String format = "";
        // A bill in status XX keeps its current label instead of being recounted.
        if (StringUtils.equals(billstatus, "XX")) {
            //状态为XX时轮次不变
            format = this.getModel().getValue("listrounds").toString();
        } else {
            QFilter pFilter = new QFilter("bidproject", "=", project.getPkValue());
            QFilter eFilter = new QFilter("evaltype", "=", evaltype);
            // Counts the earlier evaluations of the same project and evaluation type that are in
            // status XX.
            QFilter sFilter = new QFilter("billstatus", "=", "XX");
            DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidevaluation", "id", new QFilter[]{pFilter, eFilter, sFilter});

            // For example, two matching XX bills give rounds 1 + 2 = 3. The value 3 is passed
            // through InvalidBillUtil.toChinese into the 第%s轮评标 pattern.
            int rounds = 1;
            if (ids != null && ids.length > 0) {
                rounds += ids.length;
            }
            format = String.format(ResManager.loadKDString("第%s轮评标", "BidEditBackEvalutationPlugin_1", "scm-bid-formplugin", new Object[0]), InvalidBillUtil.toChinese(rounds + ""));
        }

        // The value is written straight into the data entity, so updateView is needed to refresh
        // the control on screen.
        this.getView().getModel().getDataEntity(true).set("listrounds", format);
        this.getView().updateView("listrounds");
    }


    /**
     * 打开重新回标编辑界面
     *
     * @param dataEntity dataEntity
     */
    @Override
    public void openBackBidEdit(DynamicObject dataEntity) {
        DynamicObject bidOpenDyn = this.getBidOpen();
        if (bidOpenDyn != null) {
            // Unlike the list action, the edit action always looks up the bid-open bill, ignoring
            // any stored bidopenid. It opens in "EVAL" mode.
            new ReBackBidUtil(this.getAppId()).openReBackBidEdit(bidOpenDyn.getPkValue(), this.getView(), "EVAL");
        }
    }

    /**
     * 获取已开标的开标单
     *
     * @return DynamicObject
     */
    public DynamicObject getBidOpen() {
        DynamicObject entity = this.getView().getModel().getDataEntity(true);
        DynamicObject bidproject = entity.getDynamicObject("bidproject");
        QFilter bidProjectQFilter = new QFilter("bidproject", "=", bidproject.getPkValue());
        // Only bid-open bills in status O count as opened.
        QFilter statusQFilter = new QFilter("billstatus", "=", "O");
        DynamicObject bidOpenDyn = null;
        String opentype = entity.getString("evaltype");
        // MULTI adds no open-type filter and takes the first match. TECHNICAL and BUSSINESS also
        // require the bid-open bill's opentype to equal the evaluation type. Any other evaluation
        // type finds nothing.
        if (StringUtils.equals("MULTI", opentype)) {
            DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        } else if (StringUtils.equals("TECHNICAL", opentype)) {
            QFilter typeQFilter = new QFilter("opentype", "=", "TECHNICAL");
            DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter, typeQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        } else if (StringUtils.equals("BUSSINESS", opentype)) {
            QFilter typeQFilter = new QFilter("opentype", "=", "BUSSINESS");
            DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter, typeQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        }

        if (bidOpenDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在已开标的开标单，请联系管理员进行检查。"
                    , "BidEditBackEvalutationPlugin_3", "scm-bid-formplugin", new Object[0]));
            return null;
        }
        return bidOpenDyn;
    }

    @Override
    public String getAppId() {
        // The app id prefixes the entity names used here, giving bid_bidevaluation and
        // bid_bidopen.
        return "bid";
    }
}
