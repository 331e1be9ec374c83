/*
 * Guards and opens the re-return bid bills of one app. It tells whether a project, optionally for
 * one evaluation type, still has an unfinished re-return bill, and refuses evaluation operations
 * while one exists. It opens either a bid opening's re-return list or its unfinished bill, adding
 * a new bill when none is open.
 */
package kd.scm.bid.formplugin.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 重新回标单
 */
public class ReBackBidUtil {

    /** The operations that change an evaluation, blocked while a re-return bid is unfinished. */
    private static final List<String> EVALUATION_OPS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "modify");

    /**
     * Every form id here is this prefix plus "_rebackbid".
     */
    private final String appId;

    public ReBackBidUtil(String appId) {
        this.appId = appId;
    }

    /** 项目下是否存在未办理完成（未审核且未作废）的重新回标单 */
    public boolean checkBackBidFinished(Object bidProjectPk) {
        // Bills in status C, X or XX count as finished; any other status makes this true.
        return QueryServiceHelper.exists(appId + "_rebackbid", new QFilter[]{new QFilter("bidproject", "=", bidProjectPk),
                new QFilter("billstatus", "not in", new String[]{"C", "X", "XX"})});
    }

    /** 项目下该评审类型是否存在未办理完成的重新回标单 */
    public boolean checkBackBidFinished(Object bidProjectPk, String evalType) {
        // Narrowed to one evaluation type through opentype.
        return QueryServiceHelper.exists(appId + "_rebackbid", new QFilter[]{new QFilter("bidproject", "=", bidProjectPk),
                new QFilter("opentype", "=", evalType), new QFilter("billstatus", "not in", new String[]{"C", "X", "XX"})});
    }

    /** 列表上的重新回标操作需先选择数据 */
    public boolean judgeOp(String operateKey) {
        return "rebackbid".equals(operateKey) || "rebackbidlist".equals(operateKey);
    }

    /** 存在未办理完成的重新回标单时，评标单据的操作不允许进行 */
    public boolean checkEvalutionOp(String operateKey, Object bidProjectPk) {
        // Keys outside the list return false without a query; the project-wide check is used, not
        // the per-type one.
        return EVALUATION_OPS.contains(operateKey) && checkBackBidFinished(bidProjectPk);
    }

    /** 打开开标单的重新回标单列表 */
    public void openReBackBidList(Object bidOpenId, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(appId + "_rebackbid");
        parameter.setCustomParam("bidopenid", bidOpenId);
        // The custom param hands the id to the list form, while the filter limits the rows to that
        // bid opening.
        parameter.getListFilterParameter().setFilter(new QFilter("bidopenid", "=", bidOpenId));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** 打开开标单未办理完成的重新回标单，没有则新建 */
    public void openReBackBidEdit(Object bidOpenId, IFormView view, String source) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(appId + "_rebackbid");
        DynamicObject unfinished = QueryServiceHelper.queryOne(appId + "_rebackbid", "id", new QFilter[]{
                new QFilter("bidopenid", "=", bidOpenId), new QFilter("billstatus", "not in", new String[]{"C", "X", "XX"})});
        // No unfinished bill for this bid opening means a new bill; otherwise that bill opens for
        // edit by its id.
        if (unfinished == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
        } else {
            parameter.setPkId(unfinished.get("id"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        // bidopenid and source are passed in both modes.
        parameter.setCustomParam("bidopenid", bidOpenId);
        parameter.setCustomParam("source", source);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
