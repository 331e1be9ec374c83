/*
 * Drives a list of bid evaluation records from which users raise questions and clarifications. The
 * portal "enable" system parameter, read at the root org, hides the viewhistory and
 * questionclarify controls, and it blocks the clarification hyperlinks when false. A "viewhistory"
 * custom parameter switches the list into history mode, which changes both the filter panel and
 * the row filter applied in setFilter. Hyperlink clicks open the project process form, the
 * multi-question clarification list, or a new clarification bill. The questionclarify operation is
 * checked in beforeDoOperation (single row, no unfinished re-bid) and then opens the bill through
 * getQueryBillForm in afterDoOperation.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.clarify.dataprovider.QueryTotalProvider;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

public class BidQueryPromebleTatol extends AbstractListPlugin {
    
    /**
     * Shared helper that getQueryBillForm uses to build the show parameters of a new
     * multi-question clarification bill.
     */
    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When the portal flag is off, both buttons are hidden; the same flag is re-read on
        // hyperlink clicks to refuse clarification.
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"viewhistory"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"questionclarify"});
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();

        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        // The flag variable is reused: from here it means history mode, marked by a non-empty
        // "viewhistory" custom parameter.
        enable = StringUtils.isNotEmpty(viewhistory);
        if (enable) {
            // In history mode the "org.name" column is dropped from both the common and the scheme
            // filter panels.
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
            for (int i = 0; i < CommonFilter.size(); i++) {
                if ("org.name".equals(CommonFilter.get(i).getFieldName())) {
                    CommonFilter.remove(i);
                }
            }
            List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();
            for (int i = 0; i < SchemeFilterColumn.size(); i++) {
                if ("org.name".equals(SchemeFilterColumn.get(i).getFieldName())) {
                    SchemeFilterColumn.remove(i);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 是否是历史的评标记录 如果带参数viewhistory，则是历史的评标记录
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        // Normal mode restricts rows with getEvaluationListQFilter; history mode uses the
        // project's history filter plus an equality on evaltype, both taken from the caller's
        // custom parameters.
        if (StringUtils.isEmpty(viewhistory)) {
            filters.add(getEvaluationListQFilter());
        } else {
            Object bidProjectId = parameter.getCustomParam("bidProjectId");
            filters.add(BidHistoryUtil.getEvaluationHistoryQFilter(bidProjectId));
            Object evalType = parameter.getCustomParam("evalType");
            filters.add(new QFilter("evaltype", "=", evalType));
        }
        // A filter on "clarifystatus" is replaced by alternatives on "billstatus"; only the first
        // such filter's value is read, and every clarifystatus filter is removed.
        if (filters.size() > 0) {
            Optional<QFilter> billStatus = filters.stream().filter(filter2 -> "clarifystatus".equals(filter2.getProperty())).findFirst();
            if (billStatus.isPresent()) {
                filters.removeIf(filter2 -> "clarifystatus".equals(filter2.getProperty()));
                QFilter clQFilter = null;
                QFilter qFilter = billStatus.get();
                String clarifystatus = qFilter.getValue().toString();
                // Example: clarifystatus "A" keeps billstatus A or D, "B" keeps B, C or I, and any
                // other value, such as "C", keeps X or XX.
                if (clarifystatus.equals("A")) {
                    clQFilter = new QFilter("billstatus", "=", "A");
                    clQFilter.or(new QFilter("billstatus", "=", "D"));
                } else if (clarifystatus.equals("B")) {
                    clQFilter = new QFilter("billstatus", "=", "B");
                    clQFilter.or(new QFilter("billstatus", "=", "C"));
                    clQFilter.or(new QFilter("billstatus", "=", "I"));
                } else {
                    clQFilter = new QFilter("billstatus", "=", "X");
                    clQFilter.or(new QFilter("billstatus", "=", "XX"));
                }
                filters.add(clQFilter);
            }
        }
        // The rewritten list is passed on to the base handler.
        super.setFilter(e);
    }

    /**
     * 查询评审列表使用的filter
     * 
     * @return QFilter
     */
    public static QFilter getEvaluationListQFilter() {
        // 这些状态的评标不显示
        Set<String> status = new HashSet<>();
        // Evaluations in status J or XX are hidden by default.
        status.add("J");
        status.add("XX");
        QFilter billstatusFilter = new QFilter("billstatus", "not in", status);
        QFilter bidprojectFilter = new QFilter("bidproject.billstatus", "=", "XX");
        QFilter sourcepublishFilter = new QFilter("bidpublishid", "=", 0L);
        // A row is shown if its billstatus is not J or XX, or if its project is in status XX and
        // its bidpublishid is 0. Example: an XX evaluation on an XX project with bidpublishid 0 is
        // still listed.
        return  billstatusFilter.or(bidprojectFilter.and((sourcepublishFilter)));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows are supplied by QueryTotalProvider, which is told the app id so it can resolve the
        // same app's forms.
        QueryTotalProvider queryTotalProvider = new QueryTotalProvider();
        queryTotalProvider.setAppId(getAppId());
        args.setListDataProvider(queryTotalProvider);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The clicked field picks the action: current step, project name, or any other linked
        // field.
        if (StringUtils.equals("bidproject_currentstep", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            // The evaluation is reloaded by the row's key only to get its project's primary key,
            // which the process form receives as "bidProjectId".
            Object bidProjectId = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), "bid_bidevaluation").getDynamicObject("bidproject").getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            // Resolves to "bid_projectprocess", shown modal and read-only.
            showParameter.setFormId(getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("bidproject_name", args.getHyperLinkClickEvent().getFieldName())) {
            // With the portal flag off, the click is cancelled and a tip is shown instead of
            // opening a clarification.
            boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
            if (!enable) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("关门户不允许进行质疑/澄清。", "BidQueryPromebleTatol_7", "scm-bid-formplugin"));
                return;
            }

            // The key comes from the list control that raised the click, and the evaluation is
            // loaded from the app's evaluation form id.
            BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
            Object selectedCplAcceId = source.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, getEvalutionFromId());
            args.setCancel(true);
            // An unfinished re-bid is checked first, as getQueryBillForm opens the new
            // clarification bill when it returns blank.
            Object bidProjectId = evaluation.getDynamicObject("bidproject").getPkValue();
            boolean flag = new ReBackBidUtil(this.getAppId()).checkBackBidFinished(bidProjectId);
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("存在未完成的重新回标，请先完成后在进行操作。", "BidQueryPromebleTatol_6", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            // A blank result means getQueryBillForm already opened the new bill; otherwise the
            // text is the reason it refused.
            String result = getQueryBillForm(evaluation, this.getView());
            if (StringUtils.isNotBlank(result)) {
                this.getView().showTipNotification(result);
                return;
            }
        } else {
            // Any other linked field opens the app's multi-question clarification list in a new
            // main tab for this evaluation, after the same portal check.
            boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
            if (!enable) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("关门户不允许进行质疑/澄清。", "BidQueryPromebleTatol_7", "scm-bid-formplugin"));
                return;
            }

            BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
            Object selectedCplAcceId = source.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            // The project key and evaltype come from the evaluation loaded by the view's selected
            // row, while the "evaluation" parameter carries the list source's key as a string.
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), "bid_bidevaluation");
            Object bidProjectId = evaluation.getDynamicObject("bidproject").getPkValue();
            args.setCancel(true);
            ListShowParameter listShowParameter = new ListShowParameter();
            String evaltype = evaluation.getString("evaltype");
            listShowParameter.setCustomParam("evaluation", selectedCplAcceId.toString());
            listShowParameter.setCustomParam("bidProjectId", bidProjectId);
            listShowParameter.setCustomParam("evaltype", evaltype);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId(getAppId() + "_multiquestclarify");
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // The questionclarify operation works on one row at a time; selecting more than one
        // cancels it with a tip.
        if (StringUtils.equals(operateKey, "questionclarify")) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData.size() > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请不要对多条数据进行操作。", "BidQueryPromebleTatol_8", "scm-bid-formplugin"));
                return;
            }
            Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(primaryKeyValue, getEvalutionFromId());
            Object bidProjectId = evaluation.getDynamicObject("bidproject").getPkValue();
            // An unfinished re-bid on the project cancels the operation here, so afterDoOperation
            // only runs once this check has passed.
            boolean flag = new ReBackBidUtil(this.getAppId()).checkBackBidFinished(bidProjectId);
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("存在未完成的重新回标，请先完成后在进行操作。", "BidQueryPromebleTatol_6", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only after a successful questionclarify does the plugin read the first selected row of
        // "billlistap", whose key is cast to Long, and try to open the clarification bill.
        if ("questionclarify".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection rows = list.getSelectedRows();
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(id, getEvalutionFromId());
                String result = getQueryBillForm(evaluation, this.getView());
                if (StringUtils.isNotBlank(result)) {
                    this.getView().showTipNotification(result);
                    return;
                }
            }
        }
    }

    /**
     * 存在未完成的增补入围或未完成的发标时，不能进行质疑澄清；否则打开新增的质疑澄清单。
     * 
     * @param evalution
     *            评标的dy
     * @param frame
     *            父界面
     * @return 返回的提示信息
     */
    public String getQueryBillForm(DynamicObject evalution, IFormView frame) {
        // The evaluation's status decides the outcome: A or D may proceed, X or XX are refused as
        // failed bids, and every other status is refused as completed.
        String billstatus = evalution.getString("billstatus");
        String billno = evalution.getDynamicObject("bidproject").getString("billno");// 招标项目编号
        if ("D".equals(billstatus) || "A".equals(billstatus)) {
            DynamicObject bidProject = evalution.getDynamicObject("bidproject");
            // 存在未完成的增补入围，或存在未完成的发标时，将不能进行质疑澄清工作。
            String formId = getAppId() + "_supplierinvitation";
            // Both blocking checks use this project filter together with the unfinished statuses
            // A, B and I.
            QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
            Set<Object> statusSet = new HashSet<>();
            statusSet.add("A");
            statusSet.add("B");
            statusSet.add("I");
            QFilter status = new QFilter("billstatus", "in", statusSet);
            boolean exists = QueryServiceHelper.exists(formId, new QFilter[] {bidProjectFilter, status});
            if (exists) {
                return String.format(ResManager.loadKDString("“%s”存在未完成的增补入围，请处理完后再进行质疑。", "BidQueryPromebleTatol_11", "scm-bid-formplugin"), billno);
            }
            // The same project and status filters are applied to the bid publish form; supplier
            // invitations are checked first, so their message wins when both exist.
            formId = getAppId() + "_bidpublish";
            exists = QueryServiceHelper.exists(formId, new QFilter[] {bidProjectFilter, status});
            if (exists) {
                return String.format(ResManager.loadKDString("“%s”存在未完成的发标，请处理完后再进行质疑。", "BidQueryPromebleTatol_12", "scm-bid-formplugin"), billno);
            }
            String evaltype = evalution.getString("evaltype");
            // The new bill is created for the evaluation's project and evaltype, then enriched
            // below before being shown.
            BillShowParameter billShowParameter = questionClarifyUtil.addNewMultiQuestionClarifyBill(getAppId(), bidProject.getPkValue(), evaltype);
            // 将评标id及相关单据id带进去
            Object bidevaluationId = evalution.get("id");
            // The historyMap hands the new bill the ids of this evaluation and of its supplier
            // invitation, bid publish and bid opening records.
            Map<String, Object> historyMap = new HashMap<String, Object>();
            historyMap.put("bidevaluationid", bidevaluationId);
            historyMap.put("supplierinvitationid", evalution.getLong("supplierinvitationid"));
            historyMap.put("bidpublishid", evalution.get("bidpublishid"));
            historyMap.put("bidopenid", evalution.get("bidopenid"));
            billShowParameter.setCustomParam("historyMap", historyMap);
            // The project's org id is passed so the new bill can use the same organization.
            billShowParameter.setCustomParam("org", bidProject.getDynamicObject("org").getString("id"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        } else if (billstatus.equals("X") || billstatus.equals("XX")) {
            return String.format(ResManager.loadKDString("“%s”不能对已流标的记录进行质疑澄清。", "BidQueryPromebleTatol_9", "scm-bid-formplugin"), billno);
        } else {
            return String.format(ResManager.loadKDString("“%s”不能对已完成的记录进行质疑澄清。", "BidQueryPromebleTatol_10", "scm-bid-formplugin"), billno);
        }
        // An empty string tells callers the bill was opened and no tip is needed.
        return "";
    }

    public void openEvalutionList() {

    }

    /**
     * Form ids are built from getAppId, so with "bid" this gives "bid_bidevaluation" and the next
     * method gives "bid_multiquestclarify".
     */
    public String getEvalutionFromId() {
        return getAppId() + "_bidevaluation";
    }

    public String getMultiquestFromId() {
        return getAppId() + "_multiquestclarify";
    }

    public String getAppId() {
        return "bid";
    }

    /**
     * Maps the two known form types to fixed form ids; any other type returns null.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "priceclarify":
                return "bid_priceclarify";
            case "projectprocess":
                return "bid_projectprocess";

            default:
                return null;
        }
    }
}
