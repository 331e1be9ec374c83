/*
 * List-page counterpart of the re-evaluation edit plugin, fixed to the "bid" app. It works from
 * the selected row's primary key and loads the evaluation bill from the database instead of
 * reading a form model. With that bill it resolves the opened bid-open bill and hands it to
 * ReBackBidUtil to open the rebid list or edit form.
 */
package kd.scm.bid.formplugin.bill.evalback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.BidEditBackBidListPlugin;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 重新评标的列表页
 * 继承重新回标列表页面
 */
public class BidListBackEvalutationPlugin extends BidEditBackBidListPlugin {

    /**
     * 打开重新回标列表
     *
     * @param selectedRow
     */
    @Override
    public void openBackBidList(ListSelectedRow selectedRow) {
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        // The hard-coded entity name equals getAppId() + "_bidevaluation", because getAppId
        // returns "bid".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bid_bidevaluation");
        Object bidopenid = dynamicObject.get("bidopenid");
        if (bidopenid != null) {
            new ReBackBidUtil(this.getAppId()).openReBackBidList(bidopenid, this.getView());
        } else {
            // When bidopenid is empty, getBidOpen loads the same evaluation bill a second time.
            DynamicObject bidOpenDyn = this.getBidOpen(primaryKeyValue);
            if (bidOpenDyn != null) {
                new ReBackBidUtil(this.getAppId()).openReBackBidList(bidOpenDyn.getPkValue(), this.getView());
            }
        }
    }

    /**
     * 打开重新回标编辑界面
     *
     * @param selectedRow
     */
    @Override
    public void openBackBidEdit(ListSelectedRow selectedRow) {
        // Editing always resolves the bid-open bill by lookup and opens in "EVAL" mode. If none is
        // found, getBidOpen has already shown the tip.
        DynamicObject bidOpenDyn = this.getBidOpen(selectedRow.getPrimaryKeyValue());
        if (bidOpenDyn != null) {
            new ReBackBidUtil(this.getAppId()).openReBackBidEdit(bidOpenDyn.getPkValue(), this.getView(), "EVAL");
        }
    }

    /**
     * 获取已开标的开标单
     *
     * @param primkey
     * @return
     */
    public DynamicObject getBidOpen(Object primkey) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(primkey, this.getAppId() + "_bidevaluation");
        DynamicObject bidproject = entity.getDynamicObject("bidproject");
        QFilter bidProjectQFilter = new QFilter("bidproject", "=", bidproject.getPkValue());
        QFilter statusQFilter = new QFilter("billstatus", "=", "O");
        DynamicObject bidOpenDyn = null;
        String opentype = entity.getString("evaltype");

        // MULTI takes the first opened bid-open bill of the project, whatever its open type.
        // TECHNICAL and BUSSINESS also match on opentype.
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
        }
        // Written as a separate if rather than an else-if. Because the evaluation type can equal
        // only one of the three strings, at most one branch runs.
        if (StringUtils.equals("BUSSINESS", opentype)) {
            QFilter typeQFilter = new QFilter("opentype", "=", "BUSSINESS");
            DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen", "id", new QFilter[]{bidProjectQFilter, statusQFilter, typeQFilter});
            if (ids != null && ids.length > 0) {
                bidOpenDyn = ids[0];
            }
        }
        // Any evaluation type other than the three, or no opened bill, ends here: a tip is shown
        // and null is returned.
        if (bidOpenDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在已开标的开标单，请联系管理员进行检查。"
                    , "BidListBackEvalutationPlugin_1", "scm-bid-formplugin", new Object[0]));
            return null;
        }
        return bidOpenDyn;
    }

    @Override
    public String getAppId() {
        return "bid";
    }
}
