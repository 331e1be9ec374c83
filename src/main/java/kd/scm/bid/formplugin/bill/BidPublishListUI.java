/*
 * Drives a list of bid publish bills: it sets up columns and filters, checks the toolbar and
 * operations for compiling, republishing, submitting and deleting, and opens related forms. The
 * custom parameter "viewhistory" is the shared switch. afterDoOperation puts it on the history
 * list it opens, and filterContainerInit, setFilter and afterBindData read it from the current
 * form to clear filter columns, narrow rows to one project's history and hide toolbar items.
 * Republish runs through beforeDoOperation, which checks the bill and its project's downstream
 * bills in a fixed order and then opens a new bill as a copy. The nested data provider fills the
 * display columns projectajdustname and bidstep for each page of rows.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.bill.util.OperationLogUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 功能： 招标项目发标/再次发标
 *
 */
public class BidPublishListUI extends AbstractListPlugin {

    /**
     * One static instance serves every plugin instance; beforeDoOperation uses it to ask whether a
     * question-clarify process is still running for the project.
     */
    private static final IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        // Refreshes the list after a bill form opened from it closes, so rows edited or created
        // there, such as a republished copy, show at once.
        super.billClosedCallBack(e);
        ((IListView) getView()).refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 查看历史时隐藏快捷过滤方案
     *
     * @param args
     * @see FilterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        // The parameter only has to be non-empty; any value, such as the "viewhistory" string set
        // by afterDoOperation, switches history mode on.
        Boolean enable = StringUtils.isNotEmpty(viewhistory);
        if (enable) {
            // Clearing both the common and the scheme filter column lists leaves the history view
            // with no quick filters, since setFilter already limits it to one project.
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
            List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();
            CommonFilter.clear();
            SchemeFilterColumn.clear();
        }

    }


    /**
     * 列显隐功能
     *
     * @param args
     * @see BeforeCreateListColumnsArgs
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columnList = args.getListColumns();
        getView().getFormShowParameter();

        // Walks every column the list is about to create; fields not named here keep the
        // visibility the framework gave them.
        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            // modifytime gets the visibility value 0 and billstatus gets 63; the values are passed
            // to IListColumn.setVisible as they stand.
            if ("modifytime".equals(fieldName))
                item.setVisible(0);
            if ("billstatus".equals(fieldName))
                item.setVisible(63);
        }
    }

    /**
     * 列表过滤：普通列表使用发标列表过滤条件，查看历史时只显示该招标项目的历史发标单。
     *
     * @param e
     * @see SetFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // This is the list the framework queries with, so entries changed or added here take
        // effect in the query; super.setFilter runs last so it sees the final list.
        List<QFilter> filters = e.getQFilters();   //获取主界面的条件
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");


        // projectajdustname is not stored data, because MyListDataProvider writes it per row from
        // bidproject.name. A user filter on that column is therefore pointed at bidproject.name.
        // Each nested and/or condition is pointed there too, otherwise the nested parts would
        // still refer to the computed column.
        filters.forEach(filter -> {
            if ("projectajdustname".equals(filter.getProperty())) {
                // 按招标项目名称过滤
                filter.__setProperty("bidproject.name");
                filter.getNests(true).forEach(item -> {
                    // 嵌套的且/或条件同样改为招标项目名称
                    item.getFilter().__setProperty("bidproject.name");
                });
            }
        });

        // Without the history parameter the shared publish-list filter from BidHistoryUtil is
        // added; with it, the four filters below narrow rows to the given project's history.
        if (StringUtils.isEmpty(viewhistory)) {
            filters.add(BidHistoryUtil.getPublishListQFilter());
        } else {
            // bidProjectId is cast straight to Long, so the opener must pass the project's primary
            // key as a Long, which afterDoOperation does with the value read from the loaded bill.
            Object bidProjectId = parameter.getCustomParam("bidProjectId");
            filters.add(new QFilter("bidproject.id", "=", (Long) bidProjectId));//按招标项目过滤
            filters.add(new QFilter("billstatus", "=", "X"));//过滤单据状态为无效的
            filters.add(new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal()));//过滤上游单据状态为未开始的
            filters.add(new QFilter("isnewbill", "!=", Boolean.TRUE));//过滤非新发标单
            // Clearing the main-org filter lets a project's history show whatever org is chosen on
            // the list.
            e.setMainOrgQFilter(null);
        }
        super.setFilter(e);

    }

    /**
     * 操作结束事件
     *
     * @param afterDoOperationEventArgs
     * @see AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation ends here with no follow-up; a null result counts as success, so the
        // history check still runs.
        if (opResult != null && (!opResult.isSuccess())) {
            return;
        }

        if ("viewhistory".equals(operateKey)) {
            // Only the row under the cursor is used, even when several are ticked; its bill is
            // loaded in full just to read the bidproject reference.
            ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
            Object bidProjectId = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), FormTypeConstants.getFormConstant("bidpublish", this.getClass()))
                    .getDynamicObject("bidproject").getPkValue();

            // The history list opens only when BidHistoryUtil reports earlier publish bills for
            // the project under the "bid" key; otherwise a tip says there is no history yet.
            if (BidHistoryUtil.havePublishHistory("bid", bidProjectId)) {
                ListShowParameter listShowParameter = new ListShowParameter();
                // bidProjectId and viewhistory are the keys that setFilter, filterContainerInit
                // and afterBindData read. When the opened list runs this plugin, it is filtered to
                // this project and its filters and toolbar items are hidden.
                listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                listShowParameter.setCustomParam("viewhistory", "viewhistory");
                listShowParameter.setMultiSelect(false);
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("bidpublish_history", this.getClass()));
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无历史再次发标记录。", "BidPublishListUI_80", "scm-bid-formplugin", new Object[0]));
            }
        }
    }


    /**
     * 编制时，只能编制未开始和暂存状态的数据。
     *
     * @param evt
     * @see BeforeItemClickEvent
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        // Only the compile button tblbidpublish is checked: the selection must not be empty, and
        // the first row's bill is loaded for its status and project number.
        if (StringUtils.equals("tblbidpublish", evt.getItemKey())) {
            if (listSelectedRowCollection.isEmpty() || listSelectedRowCollection.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidPublishListUI_1", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            RequestContext context = RequestContext.get();
            context.getUserId();

            String selectNode = String.valueOf(listSelectedRowCollection.get(0).getPrimaryKeyValue());
            QFilter filter = new QFilter("id", "=", Long.parseLong(selectNode));
            String entityName = FormTypeConstants.getFormConstant("bidpublish", this.getClass());
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(entityName,
                    "billstatus,billno,bidproject.billno", new QFilter[]{filter});

            // Several ticked rows give a tip and cancel the click, but the status check below
            // still runs on the first row's bill.
            if (listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不能同时对多条数据进行编制操作。", "BidPublishListUI_2", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            String billstatus = bidPublish.getString("billstatus");   //单据状态
            // Only bills whose status equals DISBEGIN or SAVE may be compiled; any other status,
            // for example a published bill, cancels the click with a tip naming the project
            // number.
            if (!(StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal()) || StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal()))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：只能编制未开始和暂存状态的数据。", "BidPublishListUI_81", "scm-bid-formplugin", new Object[0]), bidPublish.get("bidproject.billno")));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Maps the list's bill form id to an app id through BidUtils. The republish checks, the log
     * entry and the system-parameter lookup all build on this value, for example appId +
     * "_bustalk".
     */
    private String getAppId() {
        String formID = ((IListView) this.getView()).getBillFormId();
        return BidUtils.getAppID(formID);
    }

    /**
     * 1、再次发标：只能对单条最新的、已确认发标的发标单再次发标；定标环节、审批中的业务单据、未完成的重新回标单、
     * 处理中的公告质疑、供方入围/标书编制/开标/在线评标/评标中待提交或审核中的单据、商务谈判等情况不允许再次发标。
     * 2、提交：校验附件必填；供方入围、标书编制、开标、在线评标、评标不能有已提交或审核中的单据。
     * 3、删除：再次发标生成的暂存单据改为删除状态。
     *
     * @param args
     * @see BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each branch below is chosen by the operation key and cancels through args, which stops
        // the framework from running the operation.
        super.beforeDoOperation(args);
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        FormOperate operate = (FormOperate) args.getSource();

        // Republish checks run in this order, and the first failure ends them: a row is selected,
        // only one row is selected, isnewbill is set, no active decision stage, no unfinished
        // supplierinvalid bill, no unfinished reback bid, status PUBLISHED, no running question
        // clarify, no submitted or approving downstream bill, canRePublish, then the business-talk
        // checks. Only after all of them is the copy form opened.
        if ("republish".equals(operate.getOperateKey())) {  //重新发标
            if (listSelectedRowCollection.isEmpty() || listSelectedRowCollection.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidPublishListUI_1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String selectNode = String.valueOf(listSelectedRowCollection.get(0).getPrimaryKeyValue());
            QFilter filter = new QFilter("id", "=", Long.valueOf(selectNode));
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidpublish", this.getClass()),
                    "billstatus,billno,bidproject,isnewbill", new QFilter[]{filter});

            // The single-row check runs after the first row's bill is loaded, so a multi-row
            // selection still costs one load before it is refused.
            if (listSelectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不能同时对多条数据进行再次发标操作。", "BidPublishListUI_4", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Only bills with isnewbill true get past this point; any other bill is refused with
            // the tip that a new publish bill already exists.
            boolean isNewBill = bidPublish.getBoolean("isnewbill");
            String billStatus = bidPublish.getString("billStatus");   //单据状态
            if (!isNewBill) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：已有新发标单，不允许进行再次发标。", "BidPublishListUI_82", "scm-bid-formplugin", new Object[0]), bidPublish.get("bidproject.billno")));
                args.setCancel(true);
                return;
            }

            //校验单据是否到定标环节
            QFilter projectFilter = new QFilter("bidproject", "=", bidPublish.getDynamicObject("bidproject").getPkValue());
            // The project's decision bills are loaded without those in status INVALIDXX, and the
            // first one returned decides the next test.
            QFilter stuatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
            DynamicObject[] bidDecisionCol = BusinessDataServiceHelper.load
                    (FormTypeConstants.getFormConstant("decision", this.getClass()),
                            "billno,bidproject,billstatus", new QFilter[]{projectFilter, stuatusFilter});

            if (bidDecisionCol != null && bidDecisionCol.length > 0) {
                DynamicObject bidDecision = bidDecisionCol[0];
                String billStatusTemp = bidDecision.getString("billstatus");
                // The decision's status is compared with the literals "D" and "XX"; any other
                // value means the project is in the decision stage, and republish is cancelled.
                if (!(billStatusTemp.equals("D") || billStatusTemp.equals("XX"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：该招标立项已进入定标环节，不允许再次发标。", "BidPublishListUI_69", "scm-bid-formplugin", new Object[0]), bidPublish.get("bidproject.billno")));
                    args.setCancel(true);
                    return;
                }
            }

            //校验是否有未审核完成的业务单据
            Object bidproject = bidPublish.getDynamicObject("bidproject").getPkValue();
            // Any supplierinvalid bill of the project whose status is not "C" blocks republish as
            // a business bill still in approval.
            boolean flag = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("supplierinvalid", this.getClass()),
                    new QFilter[]{new QFilter("bidproject", "=", (Long) bidproject),
                            new QFilter("billstatus", "!=", "C")});
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行再次发标。", "BidPublishListUI_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }


            //校验该采购项目下是否存在未完成的重新回标单
            ReBackBidUtil reBackBidUtil = new ReBackBidUtil(getAppId());
            // checkBackBidFinished returning true means an unfinished reback bid exists for the
            // project, which blocks republish.
            boolean exsitBackBid = reBackBidUtil.checkBackBidFinished(bidproject);
            if (exsitBackBid) {
                this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行在次发标。", "BidPublishListUI_73", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //在单据状态确认发标情况下才能发标
            if (!StringUtils.equals(BillStatusEnum.PUBLISHED.getVal(), billStatus)) {
                // The status must equal PUBLISHED. This check runs after the project-level checks,
                // so a tip about those can show even for a bill that is not published.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：仅支持对已确认发标的发标单再次发标。", "BidPublishListUI_83", "scm-bid-formplugin", new Object[0]), bidPublish.get("bidproject.billno")));
                args.setCancel(true);
                return;
            }
            // 校验该招标项目下是否有公告质疑单在处理中
            Long projectId = (Long) bidPublish.getDynamicObject("bidproject").getPkValue();
            getView().getModel().getDataEntity(true).getPkValue();
            String appId = getAppId();

            // A non-blank message from the question-clarify service is shown as an error and ends
            // the remaining checks; a blank or null message lets them go on.
            String checkQueryIsProcess = questionClarifyService.checkQueryIsProcess(projectId, appId);
            if (StringUtils.isNotBlank(checkQueryIsProcess)) {
                getView().showErrorNotification(checkQueryIsProcess);
                return;
            }

            QFilter bidProjectFilter = new QFilter("bidproject.id", "=", projectId);
            // billStatusFilter matches status B or I, which MyListDataProvider's comment names
            // submitted and in approval; four of the five downstream bill types use this pair.
            QFilter billStatusFilter = new QFilter("billstatus", "=", "B").or(new QFilter("billstatus", "=", "I"));
            DynamicObject[] supplierInvitations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()),
                    "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
            DynamicObject[] bidDocuments = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("biddocument_edit", this.getClass()),
                    "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
            // Bid open bills also match status "P", so a bid open in that state blocks republish
            // too and gets the third tip below.
            DynamicObject[] bidOpens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                    "id,billstatus", new QFilter[]{new QFilter("billstatus", "in", new String[]{"B", "I", "P"}), bidProjectFilter});
            DynamicObject[] onlineBidEvals = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("onlinebideval", this.getClass()),
                    "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
            DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
                    "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});

            // The five arrays are tested in a fixed order, and only the first non-empty one is
            // reported. showTip gives one message for B and another for any other status. For
            // example, a submitted supplier invitation hides an approving evaluation from the tip.
            if (supplierInvitations.length > 0) {
                DynamicObject supplierInvitation = supplierInvitations[0];
                String billstatus = supplierInvitation.getString("billstatus");
                if (billstatus.equals("B")) {
                    this.showTip(ResManager.loadKDString("供方入围已提交。", "BidPublishListUI_9", "scm-bid-formplugin", new Object[0]));
                } else {
                    this.showTip(ResManager.loadKDString("供方入围审核中。", "BidPublishListUI_84", "scm-bid-formplugin", new Object[0]));
                }
                args.setCancel(true);
                return;
            } else if (bidDocuments.length > 0) {
                DynamicObject bidDocument = bidDocuments[0];
                String billstatus = bidDocument.getString("billstatus");
                if (billstatus.equals("B")) {
                    this.showTip(ResManager.loadKDString("标书编制已提交。", "BidPublishListUI_85", "scm-bid-formplugin", new Object[0]));
                } else {
                    this.showTip(ResManager.loadKDString("标书编制审核中。", "BidPublishListUI_86", "scm-bid-formplugin", new Object[0]));
                }
                args.setCancel(true);
                return;
            } else if (bidOpens.length > 0) {
                DynamicObject bidOpen = bidOpens[0];
                String billstatus = bidOpen.getString("billstatus");
                if (billstatus.equals("B")) {
                    this.showTip(ResManager.loadKDString("开标已提交", "BidPublishListUI_13", "scm-bid-formplugin", new Object[0]));
                } else if (billstatus.equals("I")) {
                    this.showTip(ResManager.loadKDString("开标审核中", "BidPublishListUI_14", "scm-bid-formplugin", new Object[0]));
                } else {
                    this.showTip(ResManager.loadKDString("开标中", "BidPublishListUI_75", "scm-bid-formplugin", new Object[0]));
                }
                args.setCancel(true);
                return;
            } else if (onlineBidEvals.length > 0) {
                DynamicObject onlineBidEval = onlineBidEvals[0];
                String billstatus = onlineBidEval.getString("billstatus");
                if (billstatus.equals("B")) {
                    this.showTip(ResManager.loadKDString(" 在线评标已提交。", "BidPublishListUI_87", "scm-bid-formplugin", new Object[0]));
                } else {
                    this.showTip(ResManager.loadKDString(" 在线评标审核中。", "BidPublishListUI_88", "scm-bid-formplugin", new Object[0]));
                }
                args.setCancel(true);
                return;
            } else if (bidEvaluations.length > 0) {
                DynamicObject bidEvaluation = bidEvaluations[0];
                String billstatus = bidEvaluation.getString("billstatus");
                if (billstatus.equals("B")) {
                    this.showTip(ResManager.loadKDString("评标已提交", "BidPublishListUI_17", "scm-bid-formplugin", new Object[0]));
                } else {
                    this.showTip(ResManager.loadKDString("评标审核中", "BidPublishListUI_18", "scm-bid-formplugin", new Object[0]));
                }
                args.setCancel(true);
                return;
            } else {
                // Reached only when none of the five downstream types has a matching bill;
                // canRePublish shows its own tip when it refuses, and a refusal also writes an app
                // log entry.
                DynamicObject bidProject = bidPublish.getDynamicObject("bidproject");
                if (!canRePublish((Long) bidProject.getPkValue())) {
                    //记录日志
                    addLog(ResManager.loadKDString("重新发标", "BidPublishListUI_19", "scm-bid-formplugin", new Object[0]),
                            ResManager.loadKDString("重新发标失败", "BidPublishListUI_20", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //校验是否有商务谈判单在审批中
                boolean existFlag = QueryServiceHelper.exists(appId + "_bustalk",
                        new QFilter[]{
                                new QFilter("bidproject", "=", (Long) bidproject),
                                new QFilter("billstatus", "in", new String[]{"B", "I"})});

                if (existFlag) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在处于审批中的商务谈判单，请处理完成后再进行再次发标。", "BidPublishListUI_76", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //判断最新一条商务谈判单，开启网上协商且未到截止响应时间不允许再次发标。
                DynamicObject[] bustalks = BusinessDataServiceHelper.load(appId + "_bustalk",
                        "id,offerstoptime,createtime,openonlinesynergy,offerstoptime",
                        new QFilter[]{
                                new QFilter("bidproject", "=", (Long) bidproject),
                                new QFilter("openonlinesynergy", "=", Boolean.TRUE),
                                new QFilter("billstatus", "in", new String[]{"C"})},
                        "createtime desc");

                if (bustalks.length > 0) {
                    DynamicObject bustalk = bustalks[0];
                    boolean existsInvite = QueryServiceHelper.exists(appId + "_negotiate_invite",
                            new QFilter[]{
                                    new QFilter("bustalkid", "=", (Long) bustalk.getPkValue()),
                                    new QFilter("status", "in", new String[]{"B", "I"})});
                    if (existsInvite) {
                        this.getView().showTipNotification(ResManager.loadKDString("存在处于审批中的商务谈判邀约函，请处理完成后再进行再次发标。", "BidPublishListUI_77", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    } else {
                        // getDate may give null when offerstoptime is empty; a missing deadline
                        // does not block here.
                        if (bustalk.getBoolean("openonlinesynergy") && bustalk.getDate("offerstoptime") != null && bustalk.getDate("offerstoptime").after(new Date())) {
                            this.getView().showTipNotification(ResManager.loadKDString("商务谈判未到截止时间，不允许进行再次发标。", "BidPublishListUI_78", "scm-bid-formplugin", new Object[0]));
                            return;
                        }
                    }
                }

                // All checks passed: a new bill of the bidpublish form opens in a main tab in
                // ADDNEW status, with pkId set to the source bill so the form can copy from it.
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // iscopy and isCopyRelateEntity mark the form as a copy; beforeShowBill reacts to
                // the same iscopy flag, while sourcePublishId and isRePublish are set directly
                // here.
                parameter.getCustomParams().put("iscopy", Boolean.TRUE);
                parameter.getCustomParams().put("isCopyRelateEntity", Boolean.TRUE);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setPkId(Long.parseLong(bidPublish.getPkValue().toString()));
                parameter.setCustomParam("sourcePublishId", Long.parseLong(bidPublish.getPkValue().toString()));
                parameter.setCustomParam("isRePublish", Boolean.TRUE);
                this.getView().showForm(parameter);
            }

        }

        //提交
        if ("submit".equals(operate.getOperateKey())) {
            // Each selected row is checked in turn, and the first row that fails cancels the
            // submit for every row.
            for (int i = 0; i < listSelectedRowCollection.size(); i++) {

                Object pk = listSelectedRowCollection.get(i).getPrimaryKeyValue();
                // Loads only the project name and its isseparatedoc flag; the name goes into each
                // attachment tip.
                DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(pk, FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "bidproject.name,bidproject.isseparatedoc");
                // 获取招标项目名称
                Object name = bidPublish.getDynamicObject("bidproject").get("name");
                // 获取是否分开附件是否勾选
                boolean isseparatedoc = bidPublish.getDynamicObject("bidproject").getBoolean("isseparatedoc");

                // 校验商务标文件附件和技术标文件附件
                if (isseparatedoc) {
                    //  校验商务标文件附件
                    List<Map<String, Object>> comAttachmentpanel = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), pk, "com_attachmentpanel");
                    // Panels are read by the bill's own key. With isseparatedoc true, the business
                    // panel and then the technical panel must each hold at least one file;
                    // otherwise only attachmentpanel is checked.
                    if (comAttachmentpanel.isEmpty()) {
                        String tip = String.format(ResManager.loadKDString("请输入%s的“商务标文件附件”。", "BidPublishListUI_22", "scm-bid-formplugin", new Object[0]), name);
                        this.getView().showTipNotification(tip);
                        args.setCancel(true);
                        return;
                    }
                    //  校验技术标文件附件
                    List<Map<String, Object>> techAttachmentpanelap = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), pk, "tech_attachmentpanelap");
                    if (techAttachmentpanelap.isEmpty()) {
                        String tip = String.format(ResManager.loadKDString("请输入%s的“技术标文件附件”。", "BidPublishListUI_23", "scm-bid-formplugin", new Object[0]), name);
                        this.getView().showTipNotification(tip);
                        args.setCancel(true);
                        return;
                    }
                } else {
                    // 如果没有分开附件则校验“招标文件附件”
                    List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), pk, "attachmentpanel");
                    if (attachmentList.isEmpty()) {
                        String tip = String.format(ResManager.loadKDString("请输入%s的“招标文件附件”。", "BidPublishListUI_24", "scm-bid-formplugin", new Object[0]), name);
                        this.getView().showTipNotification(tip);
                        args.setCancel(true);
                        return;
                    }
                }

                // These are the same downstream checks as in republish, except that bid open here
                // matches only B and I, not P. The first non-empty type shows a tip through
                // showTip and cancels the submit.
                Long projectId = (Long) bidPublish.getDynamicObject("bidproject").getPkValue();
                QFilter bidProjectFilter = new QFilter("bidproject.id", "=", projectId);
                QFilter billStatusFilter = new QFilter("billstatus", "=", "B").or(new QFilter("billstatus", "=", "I"));

                DynamicObject[] supplierInvitations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()),
                        "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                DynamicObject[] bidDocuments = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("biddocument_edit", this.getClass()),
                        "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                DynamicObject[] bidOpens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                        "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                DynamicObject[] onlineBidEvals = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("onlinebideval", this.getClass()),
                        "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});
                DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
                        "id,billstatus", new QFilter[]{billStatusFilter, bidProjectFilter});

                if (supplierInvitations.length > 0) {
                    DynamicObject supplierInvitation = supplierInvitations[0];
                    String billstatus = supplierInvitation.getString("billstatus");
                    if (billstatus.equals("B")) {
                        this.showTip(ResManager.loadKDString("供方入围已提交。", "BidPublishListUI_9", "scm-bid-formplugin", new Object[0]));
                    } else {
                        this.showTip(ResManager.loadKDString("供方入围审核中。", "BidPublishListUI_84", "scm-bid-formplugin", new Object[0]));
                    }
                    args.setCancel(true);
                    return;
                } else if (bidDocuments.length > 0) {
                    DynamicObject bidDocument = bidDocuments[0];
                    String billstatus = bidDocument.getString("billstatus");
                    if (billstatus.equals("B")) {
                        this.showTip(ResManager.loadKDString("标书编制已提交。", "BidPublishListUI_85", "scm-bid-formplugin", new Object[0]));
                    } else {
                        this.showTip(ResManager.loadKDString("标书编制审核中。", "BidPublishListUI_86", "scm-bid-formplugin", new Object[0]));
                    }
                    args.setCancel(true);
                    return;
                } else if (bidOpens.length > 0) {
                    DynamicObject bidOpen = bidOpens[0];
                    String billstatus = bidOpen.getString("billstatus");
                    if (billstatus.equals("B")) {
                        this.showTip(ResManager.loadKDString("开标已提交", "BidPublishListUI_13", "scm-bid-formplugin", new Object[0]));
                    } else {
                        this.showTip(ResManager.loadKDString("开标审核中", "BidPublishListUI_14", "scm-bid-formplugin", new Object[0]));
                    }
                    args.setCancel(true);
                    return;
                } else if (onlineBidEvals.length > 0) {
                    DynamicObject onlineBidEval = onlineBidEvals[0];
                    String billstatus = onlineBidEval.getString("billstatus");
                    if (billstatus.equals("B")) {
                        this.showTip(ResManager.loadKDString(" 在线评标已提交。", "BidPublishListUI_87", "scm-bid-formplugin", new Object[0]));
                    } else {
                        this.showTip(ResManager.loadKDString(" 在线评标审核中。", "BidPublishListUI_88", "scm-bid-formplugin", new Object[0]));
                    }
                    args.setCancel(true);
                    return;
                } else if (bidEvaluations.length > 0) {
                    DynamicObject bidEvaluation = bidEvaluations[0];
                    String billstatus = bidEvaluation.getString("billstatus");
                    if (billstatus.equals("B")) {
                        this.showTip(ResManager.loadKDString("评标已提交", "BidPublishListUI_17", "scm-bid-formplugin", new Object[0]));
                    } else {
                        this.showTip(ResManager.loadKDString("评标审核中", "BidPublishListUI_18", "scm-bid-formplugin", new Object[0]));
                    }
                    args.setCancel(true);
                    return;

                }
            }

        }

        //删除
        if ("delete".equals(operate.getOperateKey())) {
            // Only rows whose source is "resupplierInvitation" are handled here; other rows are
            // left to the framework's normal delete.
            for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                Object pk = listSelectedRowCollection.get(i).getPrimaryKeyValue();
                //校验是否是再次发标标志
                DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(pk,
                        FormTypeConstants.getFormConstant("bidpublish", this.getClass()),
                        "bidproject.billno,bidproject.name,source,billstatus");
                String source = bidPublish.getString("source");
                if (!StringUtils.isEmpty(source) && source.equals("resupplierInvitation")) {
                    String billStatus = bidPublish.getString("billstatus");
                    // A bill in status "A", which the tip treats as temporarily saved, is not
                    // removed but set to status "D" and saved, and then the list is refreshed.
                    if (billStatus.equals("A")) {
                        bidPublish.set("billstatus", "D");
                        SaveServiceHelper.save(new DynamicObject[]{bidPublish});
                        this.getView().invokeOperation("refresh");
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：只能删除暂存的数据。", "BidPublishListUI_89", "scm-bid-formplugin", new Object[0]), bidPublish.get("bidproject.billno")));
                    }
                    // The delete is cancelled and the loop ends at the first matching row, whether
                    // that row was marked or refused, so later rows are not visited in this call.
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Builds an AppLogInfo from the operation name, the message, the app id and the list's entity
     * id through OperationLogUtil, then writes it through LogServiceHelper.
     */
    private void addLog(String operation, String tip) {
        LogServiceHelper logServiceHelper = new LogServiceHelper();
        AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(operation, tip, getAppId(), this.getView().getEntityId());
        LogServiceHelper.addLog(appLogInfo);
    }

    public void showTip(String tips) {
        // The given text is placed after a fixed line saying unfinished bills block republish, and
        // is shown as an OK/Cancel confirm with no callback registered, so either button only
        // closes it.
        String tip = String.format(ResManager.loadKDString("存在未办理完成的业务单据，请处理完成后再进行再次发标。\r\n %1$s", "BidPublishListUI_90", "scm-bid-formplugin", new Object[0]), tips);
        this.getView().showConfirm(tip, MessageBoxOptions.OKCancel);
    }

    /**
     * 校验是否可以再次发标：存在有效定标单时，仅定标单未开始且标书编制已审核时允许；
     * 否则存在开标单且处于未开始、暂存、提交、审核中、已审核状态时，要求标书编制已审核。
     *
     * @param bidProjectId
     * @return
     */
    public boolean canRePublish(Long bidProjectId) {
        // Answers whether the project may be republished and shows a tip whenever the answer is
        // no. A decision bill, if there is one, decides alone; otherwise the earliest bid open
        // decides; with neither, the answer is true.
        QFilter filter = new QFilter("bidproject", "=", bidProjectId);
        //标书编制 的 审批状态
        QFilter bidDocustatusFilter = new QFilter("billstatus", "not in",
                new String[]{BillStatusEnum.ADJUSTING.getVal(), BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()});

        //校验发标之后有没有开标记录
        DynamicObject[] bidOpenCol = BusinessDataServiceHelper.load("bid_bidopen", "billno,bidproject,billstatus,createtime", new QFilter[]{filter}, "createtime asc");

        // Bid-document bills in ADJUSTING, INVALID or INVALIDXX status are ignored. editStatus
        // starts as AUDITED, so a project with no other bid-document bill counts as audited.
        DynamicObject[] bidDocumentEditCol = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("biddocument_edit", this.getClass()),
                "billno,bidproject,billstatus", new QFilter[]{filter, bidDocustatusFilter});
        String editStatus = BillStatusEnum.AUDITED.getVal();
        Object billno = null;

        // Only the first bid-document bill returned supplies editStatus and the project number for
        // the tip.
        if (bidDocumentEditCol != null && bidDocumentEditCol.length > 0) {
            editStatus = bidDocumentEditCol[0].getString("billstatus");
            billno = bidDocumentEditCol[0].get("bidproject.billno");
        }

        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        DynamicObject[] biddecisionCol = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("decision", this.getClass()),
                "billno,bidproject,billstatus", new QFilter[]{filter, statusFilter});

        // Example: a decision in DISBEGIN with the document AUDITED gives true. The same decision
        // with the document in SUBMIT gives the unapproved-document tip and false. A decision in
        // any other status gives the decision-stage tip and false.
        if (biddecisionCol.length != 0) {
            String billStatus = biddecisionCol[0].getString("billStatus");
            if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(), billStatus)) {
                if (StringUtils.equals(BillStatusEnum.AUDITED.getVal(), editStatus)) {
                    return true;
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：存在未审批的标书编制，请审批后再再次发标。", "BidPublishListUI_27", "scm-bid-formplugin", new Object[0]), billno));
                    return false;
                }
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：该招标立项已进入定标环节，不允许再次发标。", "BidPublishListUI_69", "scm-bid-formplugin", new Object[0]), biddecisionCol[0].get("bidproject.billno")));
                return false;
            }
        } else {
            // bidOpenCol was sorted by createtime ascending, so index 0 is the project's earliest
            // bid open.
            if (bidOpenCol.length != 0) {
                String billStatus = bidOpenCol[0].getString("billStatus");
                // A bid open in DISBEGIN, SAVE, SUBMIT, AUDITING or AUDITED needs the document to
                // be AUDITED, as in the decision case.
                if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(), billStatus) || StringUtils.equals(BillStatusEnum.SAVE.getVal(), billStatus)
                        || StringUtils.equals(BillStatusEnum.SUBMIT.getVal(), billStatus) || StringUtils.equals(BillStatusEnum.AUDITING.getVal(), billStatus)
                        || StringUtils.equals(BillStatusEnum.AUDITED.getVal(), billStatus)
                ) {
                    if (StringUtils.equals(BillStatusEnum.AUDITED.getVal(), editStatus)) {
                        return true;
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：存在未审批的标书编制，请审批后再再次发标。", "BidPublishListUI_27", "scm-bid-formplugin", new Object[0]), billno));
                        return false;
                    }
                } else if (StringUtils.equals(BillStatusEnum.OPEN.getVal(), billStatus)) {
                    // OPEN, "P" and any bid-open status not listed above all end in true.
                    return true;
                } else if (StringUtils.equals("P", billStatus)) {
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        // Only the two step columns are intercepted; other hyperlinks keep the default behaviour
        // from super.
        if (StringUtils.equals("bidproject_currentstep", args.getHyperLinkClickEvent().getFieldName())
                || StringUtils.equals("bidstep", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the default hyperlink action, so only the project process form
            // below opens.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            Object bidProjectId = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("bidpublish", this.getClass()))
                    .getDynamicObject("bidproject").getPkValue();

            // The process form opens modal and read-only, with the project id, the fixed type "fb"
            // and the clicked publish bill's id as nowId.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("projectprocess", this.getClass()));
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            showParameter.setCustomParam("showFormType", "fb");
            showParameter.setCustomParam("nowId", id);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only forms flagged iscopy are changed; their sourcePublishId is taken from the row under
        // the cursor, so it holds the bill the copy was made from.
        Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
        if (null != isCopy && isCopy) {
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            e.getParameter().setCustomParam("sourcePublishId", Long.parseLong(id.toString()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        // In history mode the toolbar buttons and the filter container are hidden, so the history
        // rows can only be viewed.
        if (StringUtils.isNotEmpty(viewhistory)) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"tblbidpublish", "tbldel", "tblsubmit", "tblcheck", "tblrepublishbid", "viewhistory", "baritemap1", "bar_more", "filtercontainer"});
        }
        // The "enable" system parameter is read for the app at the root org; when it is false the
        // republish button is hidden in every mode.
        boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblrepublishbid"});
        }
    }

    /**
     * Maps a form type to a form id; only "projectprocess" is mapped, and any other type returns
     * null.
     */
    public String getOpenFormId(String formType) {
        String formId = null;
        switch (formType) {
            case "projectprocess":
                formId = FormTypeConstants.getFormConstant("projectprocess", this.getClass());
                break;
            default:
                break;
        }
        return formId;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps in MyListDataProvider so every page the list loads passes through its getData.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Post-processes each loaded page to fill projectajdustname and bidstep, which setFilter and
     * the hyperlink handler build on; it keeps no state between pages.
     */
    static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int startRow, int pageSize) {
            DynamicObjectCollection rows = super.getData(startRow, pageSize);
            // An empty page is returned unchanged.
            if (rows.isEmpty()) {
                return rows;
            }
            for (DynamicObject row : rows) {
                String projectName = row.getString("bidproject.name");
                DynamicObject bidProject = row.getDynamicObject("bidproject");
                String currentStep = bidProject.getString("currentstep");
                String billStatus = row.getString("billstatus");
                boolean isNewBill = row.getBoolean("isnewbill"); //是否新发标
                //非新发标且未失效的单据，项目名称显示为修订中
                if (!isNewBill && StringUtils.isNotEmpty(projectName) && !BillStatusEnum.INVALID.getVal().equals(billStatus)
                        && !projectName.endsWith(ResManager.loadKDString("（修订中）", "BidPublishListUI_28", "scm-bid-formplugin", new Object[0]))) {
                    // Example: a bill of project "X" that is neither new nor invalid shows
                    // "X（修订中）"; a name already ending with the suffix gets no second one. In this
                    // branch bidstep keeps whatever the query loaded.
                    String format = String.format(ResManager.loadKDString("%1$s（修订中）", "BidPublishListUI_72", "scm-bid-formplugin", new Object[0]), projectName);
                    row.set("projectajdustname", format);
                } else {
                    row.set("projectajdustname", projectName);
                    if (!(billStatus.equals("A") || billStatus.equals("B") || billStatus.equals("I"))) {
                        row.set("bidstep", currentStep);
                    } else {
                        //暂存、已提交、审核中的单据，运行步骤显示为发标
                        row.set("bidstep", ",BidPublish,");
                    }
                }

            }
            return rows;
        }
    }


}
