/*
 * Drives the bid-evaluation list. Each page of rows gets a computed round label. Hyperlink clicks,
 * toolbar items and the modify, submit and delete operations are gated by checks on bill status,
 * unfinished business bills, online expert reviews and challenge bills. After an operation
 * succeeds, the plugin opens the price-clarification bill, a new multi-round challenge bill, the
 * multi-round challenge list or the evaluation history list. When the list is opened with a
 * "viewhistory" custom parameter, setFilter and filterContainerInit switch to history filtering.
 * Submit can run twice: the first pass may show a zero-score confirm box, and a Yes answer
 * re-invokes submit with an "afterconfirm" option that skips the score check.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 评标列表列表插件
 */
public class BidEvaluationList extends AbstractListPlugin {

    /**
     * Creates a price-clarification bill for an evaluation when none exists yet (used in
     * afterDoOperation).
     */
    protected BidEvaluationUtil bidEvaluationUtil = new BidEvaluationUtil();
    /**
     * Loads evaluations, their price clarification and score detail rows, and reports whether the
     * project's step after bid evaluation has started.
     */
    protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
    /**
     * Answers two questions for this list: whether challenge bills are still unfinished for a
     * project and evaluation type, and whether an evaluation has a linked challenge bill.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    /**
     * Evaluation type codes compared with the bill's "evaltype" in validateExpertGradingData;
     * MULTI makes both the technical and the commercial scores subject to the zero-score check.
     */
    public static final String TECHNICAL = "TECHNICAL";
    public static final String BUSSINESS = "BUSSINESS";
    public static final String MULTI = "MULTI";
    /**
     * Builds the BillShowParameter for a new multi-round challenge bill in getQueryBillForm.
     */
    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    /**
     * Handles two hyperlink columns. The current-step link opens the project-progress form modally
     * in view mode for the evaluation's project. The project-name link keeps the default open
     * unless unfinished business bills exist for the project and evaluation type, in which case a
     * tip is shown and the click is cancelled.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if(StringUtils.equals("bidproject_currentstep",args.getFieldName())){
            // Cancelled first so the framework does not also run its own hyperlink action; only
            // the progress form opens.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            //获取项目id
            Object bidProjectId = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(),"bid_bidevaluation").getDynamicObject("bidproject").getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
        if("bidprojectname".equals(args.getFieldName())){
            BillList bidEvalList= this.getControl("billlistap");
            //获取选择的行
            ListSelectedRowCollection selectedRows = bidEvalList.getSelectedRows();
            // Only the first selected row is examined; any further selected rows are ignored.
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvalId = (Long)selectedRow.getPrimaryKeyValue();
            //选中的记录id
            DynamicObject bidEval = bidEvaluationService.getBidEvaluation(bidEvalId);
            DynamicObject bidProject=bidEval.getDynamicObject("bidproject");
            //进入某个步骤的业务单据页面之前,先检测上下游有没有未处理完成的业务单据
            String evaltype = bidEval.getString("evaltype");
            // A true result means unfinished business bills exist for this project and evaluation
            // type, which blocks entering the evaluation.
            boolean exsitBackBid=new ReBackBidUtil(this.getAppId()).checkBackBidFinished(bidProject.getPkValue(),evaltype);
            if(exsitBackBid){
                this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的业务单据，请处理完后再进行下一步操作。", "BidEvaluationList_28", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
    }

    /**
     * Wraps the default list data provider so every fetched page gets a "listrounds" label
     * computed at read time. Rows whose stored label is non-blank keep it.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection evalutions = super.getData(start, limit);
                evalutions.stream().forEach(item -> {
                    Object pkValue = item.getPkValue();
                    // The full evaluation is reloaded once per row on the page, to reach its
                    // project and evaluation type.
                    DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(pkValue, BidEvaluationList.this.getAppId() + "_bidevaluation");
                    String listrounds = item.getString("listrounds");
                    if (StringUtils.isBlank(listrounds)) {
                        String format = "";
                        String billstatus = item.getString("billstatus");
                        if (StringUtils.equals(billstatus, "XX")) {
                            format = item.getString("listrounds");
                        } else {
                            DynamicObject bidProject = bidevaluation.getDynamicObject("bidproject");
                            // An evaluation without a project keeps an empty label.
                            if (bidProject != null) {
                                QFilter pFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
                                QFilter eFilter = new QFilter("evaltype", "=", bidevaluation.getString("evaltype"));
                                QFilter sFilter = new QFilter("billstatus", "=", "XX");
                                // Counts earlier evaluations of the same project and evaluation
                                // type in status "XX"; only the id field is loaded because just
                                // the count is used.
                                DynamicObject[] ids = BusinessDataServiceHelper.load(BidEvaluationList.this.getAppId() + "_bidevaluation", "id", new QFilter[]{pFilter, eFilter, sFilter});
                                // Counting starts at 1 so a project with no "XX" evaluations shows
                                // the first round. Example: two matching evaluations give rounds =
                                // 3, and "3" is passed to InvalidBillUtil.toChinese to fill the
                                // label template.
                                int rounds = 1;
                                if (ids != null && ids.length > 0) {
                                    rounds += ids.length;
                                }
                                format = String.format(ResManager.loadKDString("第%s轮评标", "BidEvaluationList_17", "scm-bid-formplugin", new Object[0]), InvalidBillUtil.toChinese(rounds + ""));
                            }
                        }
                        // The label is set on the page collection handed back to the list; no save
                        // is called here.
                        item.set("listrounds", format);
                    }
                });
                return evalutions;
            }
        });
    }

    /**
     * 单据式列表：列表操作的前端事件扩展
     *
     * @param evt 前端事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        // 获取点击的按钮名称
        String key = evt.getItemKey();

        // 获取当前对象
        IFormView view = getView();
        // The "billlistap" control's checkbox selection drives both toolbar checks below.
        BillList  proficientList = this.getControl("billlistap");
        // 获取选择的行
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();

        // Collects the bill number followed by the refusal text for the tip.
        StringBuilder builder = new StringBuilder();

        // Editing requires exactly one selected evaluation, in DISBEGIN or SAVE status, with no
        // unfinished business bills for its project and evaluation type.
        if ("tblmodify".equals(key)) {
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidEvaluationList_0", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            RequestContext context = RequestContext.get();
            context.getUserId();
            // Only one evaluation may be edited at a time, so a multi-row selection is refused
            // before anything is loaded.
            if (selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不允许同时编制多条数据。", "BidEvaluationList_1", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvaluationId = (Long)selectedRow.getPrimaryKeyValue();

            // 选中的评标记录
            DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
            String billstatus = bidEvaluation.getString("billstatus");
            builder.append(bidEvaluation.getString("billno"));

            // The %s in the message becomes a full-width colon, so for bill "PB-001" the tip reads
            // "PB-001：" followed by the rest of the text.
            if (!BillStatusEnum.DISBEGIN.getVal().equals(billstatus)
                    && !BillStatusEnum.SAVE.getVal().equals(billstatus)) {
                String str = String.format(ResManager.loadKDString("%s只能编制未开始和暂存状态的数。", "BidEvaluationList_22", "scm-bid-formplugin", new Object[0]), "：");
                builder.append(str);
                view.showTipNotification(builder.toString());
                evt.setCancel(true);
                return;
            }
            //判断有没有未办理完成的业务单据，有的话，不能修改
            String evaltype = bidEvaluation.getString("evaltype");
            DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
            // Same check as the project-name hyperlink, so editing and opening from the list
            // follow the same rule.
            boolean exsitBackBid=new ReBackBidUtil(this.getAppId()).checkBackBidFinished(bidProject.getPkValue(),evaltype);
            if(exsitBackBid){
                view.showTipNotification(ResManager.loadKDString("存在未办理完成的业务单据，请处理完后再进行在线评标。", "BidEvaluationList_18", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        } else if ("tblsubmit".equals(key)) {   // 提交：校验是否存在其他状态单据
            // Submit needs exactly one selected row.
            if (selectedRows.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidEvaluationList_0", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 不能批量提交评标记录
            if (selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不支持批量提交评标数据。", "BidEvaluationList_3", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvaluationId = (Long)selectedRow.getPrimaryKeyValue();

            // 选中的评标记录
            DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
            String billstatus = bidEvaluation.getString("billstatus");
            builder.append(bidEvaluation.getString("billno"));

            // Submit accepts the same two statuses as tblmodify. There is no return after
            // cancelling, but this is the last step, so the effect is the same.
            if (!BillStatusEnum.SAVE.getVal().equals(billstatus)
                    && !BillStatusEnum.DISBEGIN.getVal().equals(billstatus)) {
                String str = String.format(ResManager.loadKDString("%s只有未开始或者暂存的数据才允许提交。", "BidEvaluationList_23", "scm-bid-formplugin", new Object[0]), "：");
                builder.append(str);
                view.showTipNotification(builder.toString());
                evt.setCancel(true);
            }
        }
    }

    /**
     * 校验是否可以做价格澄清
     * <p>
     * 状态为作废时不允许；后续业务已发生时不允许
     *
     * @param bidEvaluationId 评标记录id
     * @return 不允许时返回提示信息，否则返回null
     */
    private String validateCanDoPriceClarify(Long bidEvaluationId) {
        // 获取选择的记录数据
        DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
        // The INVALID status refuses price clarification outright, before the project step is
        // consulted.
        String billstatus = bidEvaluation.getString("billstatus");
        if (BillStatusEnum.INVALID.getVal().equals(billstatus)) {
            return ResManager.loadKDString("选择的记录状态不允许做价格澄清。", "BidEvaluationList_5", "scm-bid-formplugin", new Object[0]);
        }

        // 选择的记录后续业务存在，不允许
        DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
        // The check is made against the step after BidEvaluation for this project; a false result
        // means later business has already begun.
        boolean flag = bidEvaluationService.checkNextStepUnStarted(bidProject, BidStepEnum.BidEvaluation);
        if (!flag) {
            return ResManager.loadKDString("选择的记录已发生后续业务，不允许做价格澄。", "BidEvaluationList_6", "scm-bid-formplugin", new Object[0]);
        }
        // null means allowed; afterDoOperation treats a null or empty message as "editable".
        return null;
    }

    /**
     * Gates operations before they run, in a fixed order. Operations selected by
     * ReBackBidUtil.judgeOp need a selection. Modify on an online evaluation needs every expert's
     * review finished. Submit needs no open challenge bills and, on its first pass, a passing
     * score check. Each failure shows a tip, cancels and returns, so later checks are not reached.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        BillList  proficientList = this.getControl("billlistap");
        // 获取选择的行
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();
        ReBackBidUtil reBackBidUtil = new ReBackBidUtil(this.getAppId());
        // judgeOp decides which operation keys need the selection check; the check reads the
        // plugin's own getSelectedRows rather than the control selection.
        if (reBackBidUtil.judgeOp(operateKey)) {
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据，再进行操作。","BidEvaluationList_29", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if ("modify".equals(operateKey)){
            String appId=this.getAppId();
            if(selectedRows!=null){
                if(selectedRows.size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据进行操作。", "BidEvaluationList_35", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //选中的记录id
                Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
                // The form id is resolved from "bidevaluation" and this plugin's class through
                // FormTypeConstants.
                DynamicObject bidEvaluation=BusinessDataServiceHelper.loadSingle(pkValue, FormTypeConstants.getFormConstant("bidevaluation", this.getClass()));
                // 是否在线评标
                boolean isOnlineEval = bidEvaluation.getBoolean("isonlineeval");
                // The expert check applies only to online evaluations; offline ones proceed to
                // modify without it.
                if (isOnlineEval) {
                    // 判断有没有需要评标但是未完成评审的评标专家
                    DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
                    String evalType = bidEvaluation.getString("evaltype");
                    // 获取招标项目对应的标准开标方式
                    String bidOpenType = bidProject.getString("bidopentype");
                    QFilter[] qFilters;
                    // 技术商务分开开标时按评审类型过滤，否则取全部专家
                    if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenType)) {
                        qFilters = new QFilter[]{
                                new QFilter("bidproject", "=",  bidProject.getPkValue()),
                                new QFilter("evaltype", "=", evalType),   //评审类型
                                //  排除无效、已完成状态
                                new QFilter("billstatus", "not in",  new String[] {BillStatusEnum.INVALID.getVal(),
                                        BillStatusEnum.AUDITED.getVal(), BillStatusEnum.INVALIDXX.getVal()})
                        };
                    } else {
                        qFilters = new QFilter[]{
                                new QFilter("bidproject", "=",  bidProject.getPkValue()),
                                //  排除无效、已完成状态
                                new QFilter("billstatus", "not in",  new String[] {BillStatusEnum.INVALID.getVal(),
                                        BillStatusEnum.AUDITED.getVal(), BillStatusEnum.INVALIDXX.getVal()})
                        };
                    }
                    // Only the bidevaluator field is loaded. Any online bill outside the INVALID,
                    // AUDITED and INVALIDXX statuses that names an evaluator blocks modify.
                    DynamicObject[] onlineEvalArray = BusinessDataServiceHelper.load(appId + "_onlinebideval",
                            "bidevaluator",
                            qFilters);
                    if (onlineEvalArray != null && onlineEvalArray.length > 0) {
                        // 未完成评审的专家名称
                        StringBuilder evaluatorName = new StringBuilder();
                        for (DynamicObject onlineEval : onlineEvalArray) {
                            DynamicObject evaluator = onlineEval.getDynamicObject("bidevaluator");
                            if (evaluator != null) {
                                // Each name gets a trailing enumeration comma, and the substring
                                // below drops the last one: evaluators "A" and "B" build "A、B、"
                                // and show "A、B".
                                String name = evaluator.getString("name") + "、";
                                evaluatorName.append(name);
                            }
                        }
                        // Bills whose evaluator is null add nothing, so the builder can be empty
                        // even when bills were found; modify then proceeds.
                        if (evaluatorName.length() > 0) {
                            String tip = String.format(ResManager.loadKDString(
                                    "存在以下评标专家：%s，未完成评审，不允许操作。", "BidEvaluationList_36", "scm-bid-formplugin", new Object[0]),
                                evaluatorName.substring(0, evaluatorName.length() - 1));
                            this.getView().showTipNotification(tip);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
        if("submit".equals(operateKey)){
            //检测是否有数据未完成质疑单据
            if(this.checkHaveUnClarifiedData()){
                this.getView().showTipNotification(ResManager.loadKDString("存在未完成的质疑单业务，不允许提交。", "BidEvaluationList_7", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            FormOperate operate = (FormOperate) args.getSource();
            RefObject<String> afterConfirm = new RefObject<>();
            // "afterconfirm" is set only on the submit re-invoked from confirmCallBack. Its
            // presence skips the score check, so the confirm box is not shown a second time.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                // 执行一次提交校验、校验评审数据
                boolean canSubmit=this.validateExpertGradingData();
                if(!canSubmit){
                    // A false result follows either a zero-score confirm box, which can resubmit
                    // on Yes, or the tip for missing score details.
                    args.setCancel(true);
                }
            }
        }
        // Deleting is refused while a challenge bill is linked to any of the selected evaluations.
        // Every selected row is checked.
        if (selectedRows != null && "delete".equals(operateKey)){
            //选中的记录id
            for (ListSelectedRow selectedRow : selectedRows) {
                Long bidEvaluationId = (Long)selectedRow.getPrimaryKeyValue();
                DynamicObject bidEvaluation=BusinessDataServiceHelper.loadSingle(bidEvaluationId,FormTypeConstants.getFormConstant("bidevaluation", this.getClass()));
                boolean exsitQuery=questionClarifyService.checkExistQuery(bidEvaluation);
                if(exsitQuery){
                    this.getView().showTipNotification(ResManager.loadKDString("存在关联的质疑单，无法被删除。", "BidEvaluationList_30", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Reports whether the current row's evaluation has unfinished challenge bills within its
     * project and evaluation type. It consults the service only when the root organization's
     * "enable" parameter is on, and otherwise returns FALSE. The row comes from the current
     * selected row info, not the checkbox selection.
     */
    public Boolean checkHaveUnClarifiedData() {
        //获取启用质疑业务
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if(enable){
            ListSelectedRow currentSelectedRow = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            // Loaded with the fixed "bid_bidevaluation" form id, unlike the app-prefixed ids used
            // elsewhere in the list.
            DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(currentSelectedRow.getPrimaryKeyValue(), "bid_bidevaluation");
            DynamicObject bidproject = bidevaluation.getDynamicObject("bidproject");
            String evaltype=bidevaluation.getString("evaltype");
            //判断是否存在本标段内以及本次评审类型内的，未完成的单据
            Boolean judgeFlag = questionClarifyService.judgeHaveUnClarifiedData(bidproject.getPkValue(),evaltype);
            return judgeFlag;
        }
        return Boolean.FALSE;
    }

    /**
     * 操作完成之后事件扩展
     *
     * @param afterDoOperationEventArgs 前端事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 获取点击的操作对象
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();

        //判断操作是否成功
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // A null operation result counts as success; only an explicit failure stops the follow-up
        // forms.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        // 获取点击的操作的标识
        String operateKey = formOperate.getOperateKey();

        BillList  proficientList = this.getControl("billlistap");
        // 获取选择的行
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();
        IFormView view  =this.getView();

        // Price clarification runs after the operation itself and needs exactly one selected row.
        // A null selection returns silently; an empty one gets a tip.
        if ("priceclarify".equals(operateKey)) { // 价格澄清
            //如果未做任何勾选
            if (selectedRows == null) {
                // 没选，直接返回
                return;
            }

            if (CollectionUtils.isEmpty(selectedRows)) {
                // 没选，直接返回
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidEvaluationList_0", "scm-bid-formplugin", new Object[0]));

                return;
            }

            // 价格澄清不允许多选
            if (selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("价格澄清不允许多选。", "BidEvaluationList_8", "scm-bid-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long bidEvaluationId = (Long)selectedRow.getPrimaryKeyValue();
            String selectFields = "id, billstatus";
            // Looks up the clarification already attached to the evaluation, reading only id and
            // billstatus.
            DynamicObject priceClarify = bidEvaluationService.getPriceClarify(bidEvaluationId, selectFields);
            Map<String, Object> param = new HashMap<>();
            param.put("formId", getOpenFormId("priceclarify"));
            // 是否可以做价格澄清校验
            String msg = validateCanDoPriceClarify(bidEvaluationId);
            // Chooses the open mode. With an existing clarification: when allowed it opens in
            // EDIT; when refused it opens in VIEW only if its status is DISBEGIN, and otherwise
            // shows the message. Without one: when refused it shows the message; otherwise it
            // creates one and opens it in EDIT.
            OperationStatus status = OperationStatus.ADDNEW;
            if (priceClarify != null) {
                // 已经存在过价格澄清
                param.put("pkId", priceClarify.getString("id"));
                if (StringUtils.isNotEmpty(msg)) {  // 有校验信息，说明不能编辑价格澄清
                    if (!BillStatusEnum.DISBEGIN.getVal().equals(priceClarify.getString("billstatus"))) {
                        view.showTipNotification(msg);
                        return;
                    }
                    status = OperationStatus.VIEW;  // 只允许查看
                } else { // 有价格澄清且可以编辑价格澄清
                    status = OperationStatus.EDIT;  // 可编辑
                }
            } else { // 不存在价格澄清
                // 如果不可以编辑，则直接提示用户
                if (StringUtils.isNotEmpty(msg)) {
                    view.showTipNotification(msg);
                    return;
                }
                // The new bill's id becomes pkId, so the form opens that bill instead of a blank
                // one.
                Long priceClarifyId = bidEvaluationUtil.createPriceClarify(bidEvaluationId);
                param.put("pkId", priceClarifyId.toString());
                status = OperationStatus.EDIT;
            }
            // The map supplies formId and pkId; the evaluation id is passed separately as a custom
            // parameter for the clarification form.
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(param);
            formShowParameter.setCustomParam("bidEvaluationId", bidEvaluationId);
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setStatus(status);
            view.showForm(formShowParameter);
        }else if(QUESTIONCLARIFY.equals(operateKey)){ //质疑新增单据
            //从列表中获取选中的评标单据
            ListSelectedRow currentSelectedRow = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(currentSelectedRow.getPrimaryKeyValue(), "bid_bidevaluation");
            // getQueryBillForm opens the new challenge bill itself and returns an empty string on
            // success. Any non-blank return is a refusal message, shown in an OK-only box.
            String result = getQueryBillForm(evaluation,getView());
            if(StringUtils.isNotBlank(result)){
                getView().showConfirm(result, MessageBoxOptions.OK);
            }
        }else if(QUESTIONCLARIFYLIST.equals(operateKey)){  //进入多轮次质疑列表页
            //从列表中获取选中的评标单据
            ListSelectedRow currentSelectedRow = ((IListView)this.getView()).getCurrentSelectedRowInfo();
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(currentSelectedRow.getPrimaryKeyValue(), "bid_bidevaluation");
            //获取单据的项目
            Object bidProjectId = evaluation.getDynamicObject("bidproject").getPkValue();
            ListShowParameter listShowParameter = new ListShowParameter();
            String evaltype = evaluation.getString("evaltype");
            //把评标的信息也要带过去
            listShowParameter.setCustomParam("evaluation",evaluation.toString());
            listShowParameter.setCustomParam("bidProjectId",bidProjectId);
            listShowParameter.setCustomParam("evaltype",evaltype);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId(this.getAppId() + "_multiquestclarify");
            getView().showForm(listShowParameter);
        }else if ("viewhistory".equals(operateKey)) {   // 查看历史评标记录
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // 使用QueryServiceHelper查询出需要的字段
            DynamicObject bidEvaluation = QueryServiceHelper.queryOne("bid_bidevaluation", String.join(",", "bidproject", "evaltype"),
                                                    new QFilter[]{ new QFilter("id", "=", sr.getPrimaryKeyValue())});
            Object bidProjectId = bidEvaluation.get("bidproject");
            String evalType = bidEvaluation.getString("evaltype");
            String appId = this.getAppId();

            // The history list opens only when BidHistoryUtil finds history for the project. Its
            // "viewhistory", "bidProjectId" and "evalType" parameters are the ones setFilter and
            // filterContainerInit read.
            if (BidHistoryUtil.haveEvaluationHistory(appId, bidProjectId)) {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                listShowParameter.setCustomParam("evalType", evalType);
                listShowParameter.setCustomParam("viewhistory", "viewhistory");
                // 单选
                listShowParameter.setMultiSelect(false); //不允许多选
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId(getAppId() + "_" + "bidevaluation_his");
                this.getView().showForm(listShowParameter);
            } else { // 不存在历史评标记录
                this.getView().showTipNotification(ResManager.loadKDString("暂无历史评标记录。", "BidEvaluationList_9", "scm-bid-formplugin", new Object[0]));
            }  
        }
    }

    private void setHistoryData(DynamicObject bidevaluation, BillShowParameter billShowParameter){
        Object bidevaluationId = bidevaluation.get("id");
        Map historyMap = new HashMap();
        historyMap.put("bidevaluationid", bidevaluationId);
        historyMap.put("supplierinvitationid", bidevaluation.getLong("supplierinvitationid"));
        historyMap.put("bidpublishid", bidevaluation.get("bidpublishid"));
        historyMap.put("bidopenid", bidevaluation.get("bidopenid"));
        billShowParameter.setCustomParam("historyMap",historyMap);
    }
    /**
     * 提交前校验评分数据：存在得分为0的记录时弹框确认
     */
    private boolean validateExpertGradingData() {
        // 获取当前对象
        BillList  proficientList = this.getControl("billlistap");

        // 获取选择的行
        ListSelectedRowCollection selectedRows = proficientList.getSelectedRows();
        // 只会有一条数据
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long bidEvaluationId = (Long)selectedRow.getPrimaryKeyValue();

        // 通过评标数据获取评标明细，可得到对应的评标标准信息
        String selectFields = "commercialscore,technicalscore,technical,commercial";
        // Only evaltype and evaluatedmethod are loaded, which is all this check needs from the
        // header.
        DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle(bidEvaluationId,
            FormTypeConstants.getFormConstant("bidevaluation", this.getClass()), "evaltype, evaluatedmethod");

        //评审类型
        String evalType = bidEvaluation.getString("evaltype");
        String evaluatedMethod = bidEvaluation.getString("evaluatedmethod");
        // Evaluation method "1" skips the zero-score check entirely and allows submit.
        if("1".equals(evaluatedMethod)) {
            return true;
        }
        // 根据评标数据ID获取评标明细
        DynamicObjectCollection  bidEvalScoreDetailColl = bidEvaluationService.listBidEvalScoreDetails(bidEvaluationId, selectFields);
        if (bidEvalScoreDetailColl != null && bidEvalScoreDetailColl.size() > 0) {
            Boolean isTechnical,isCommercial;
            BigDecimal technicalscore,commercialscore;
            DynamicObject bidEvalScoreDetail;
            for (int i = 0; i < bidEvalScoreDetailColl.size(); i++) {
                 bidEvalScoreDetail = bidEvalScoreDetailColl.get(i);
                isTechnical = bidEvalScoreDetail.getBoolean("technical");
                isCommercial = bidEvalScoreDetail.getBoolean("commercial");
                // A technical row is checked when the evaluation type is TECHNICAL or MULTI.
                // ZERO.compareTo(score) >= 0 holds for null, 0 and negative scores, so 0 or -1
                // trigger the box while 0.5 passes.
                if(isTechnical && (StringUtils.equals(TECHNICAL,evalType) || StringUtils.equals(MULTI,evalType))){
                     technicalscore = bidEvalScoreDetail.getBigDecimal("technicalscore");
                     if (null == technicalscore || BigDecimal.ZERO.compareTo(technicalscore) >= 0) {
                         // Callback id "submit" routes the user's answer to confirmCallBack.
                         // Because the method returns at the first failing row, at most one box is
                         // shown.
                         ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                         this.getView().showConfirm(ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "BidEvaluationList_10", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                         return false;
                     }
                }
                // The commercial check mirrors the technical one for BUSSINESS or MULTI evaluation
                // types.
                if (isCommercial && (StringUtils.equals(BUSSINESS,evalType) || StringUtils.equals(MULTI,evalType))){
                    commercialscore = bidEvalScoreDetail.getBigDecimal("commercialscore");
                    if (null == commercialscore || BigDecimal.ZERO.compareTo(commercialscore) >= 0) {
                        // 0分，需要弹框确认
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "BidEvaluationList_10", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        return false;
                    }
                }
            }
        } else {
            // With no score details there is nothing to confirm, so submit is refused with a tip.
            this.getView().showTipNotification(ResManager.loadKDString("供应商信息为空。", "BidEvaluationList_11", "scm-bid-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 消息确认回调
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);
        // Only boxes raised by validateExpertGradingData use the "submit" callback id.
        if (StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())) {
            // Only Yes resubmits; any other answer leaves the first submit cancelled.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption =  OperateOption.create();
                // beforeDoOperation tests only whether this variable exists, so its value is never
                // read.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        }
    }

    /**
     * The service app id of the form show parameter; several form ids here are built as this id
     * plus a suffix, such as "_bidevaluation".
     */
    public String getAppId() {
        String appName = this.getView().getFormShowParameter().getServiceAppId();
        return appName;
    }
    /**
     * 获取当前录入数据打开新单据的所需的FormId
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "priceclarify":  // 价格澄清
                return "bid_priceclarify";
            case "projectprocess" : //项目进度
                return "bid_projectprocess";
            default:
                return null;
        }
    }

    /**
     * Operation keys compared in afterDoOperation.
     */
    private static String QUESTIONCLARIFY = "questionclarify" ;
    private static String QUESTIONCLARIFYLIST = "questionclarifylist";
    /**
     * When the root organization's challenge parameter is off, this method hides the viewhistory
     * and questionclarify items. When the list was opened with "viewhistory", it also removes the
     * "org.name" column from both the common and the scheme filter columns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //未启用质疑业务时，隐藏查看历史和质疑按钮
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable == false) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewhistory"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"questionclarify"});
        }


        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        // The enable variable is reused here as the history-mode flag.
        enable = StringUtils.isNotEmpty(viewhistory);
        if (enable) {
            List<FilterColumn> CommonFilter = args.getCommonFilterColumns();
            for (int i = 0 ; i < CommonFilter.size() ; i ++ ) {
                if ("org.name".equals(CommonFilter.get(i).getFieldName())) {
                    CommonFilter.remove(i);
                }
            }
            List<FilterColumn> SchemeFilterColumn = args.getSchemeFilterColumns();
            for (int i = 0 ; i < SchemeFilterColumn.size(); i ++) {
                if ("org.name".equals(SchemeFilterColumn.get(i).getFieldName())) {
                    SchemeFilterColumn.remove(i);
                }
            }
        }
    }

    /**
     * In normal mode the list is limited by BidHistoryUtil's evaluation-list filter. In history
     * mode it is limited to the project's history and to the same evaluation type, both taken from
     * the custom parameters set in afterDoOperation.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置查询条件过滤出最想要的评标数据
        List<QFilter> filters = e.getQFilters();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        if (StringUtils.isEmpty(viewhistory)) {
            filters.add(BidHistoryUtil.getEvaluationListQFilter());
        } else {
            Object bidProjectId = parameter.getCustomParam("bidProjectId");
            filters.add(BidHistoryUtil.getEvaluationHistoryQFilter(bidProjectId));
            Object evalType = parameter.getCustomParam("evalType");
            filters.add(new QFilter("evaltype", "=", evalType));
        }

        // The framework's own handling runs after these filters are added to the list.
        super.setFilter(e);
    }

    /**
     * Either returns a refusal message or opens a new multi-round challenge bill and returns "".
     * Only evaluation statuses "D" and "A" may proceed: "X" and "XX" get one message and any other
     * status gets the other. The supplier-invitation and bid-publish checks follow.
     */
    public String getQueryBillForm(DynamicObject evalution,IFormView frame) {
        String billstatus = evalution.getString("billstatus");
        String billno =evalution.getDynamicObject("bidproject").getString("billno");
        StringBuilder builder = new StringBuilder();
        // The opening bracket is added here and the closing one comes from the "】：" format
        // argument, giving "【P001】：…" for project P001.
        builder.append("【" + billno);
        if (!"D".equals(billstatus)
            && !"A".equals(billstatus)) {
            if (billstatus.equals("X")||billstatus.equals("XX")) {
                String str = String.format(ResManager.loadKDString("%s不能对已流标的记录进行质疑澄清。", "BidEvaluationList_31", "scm-bid-formplugin", new Object[0]), "】：");
                builder.append(str);
            }else{
                String str = String.format(ResManager.loadKDString("%s不能对已完成的记录进行质疑澄清。", "BidEvaluationList_32", "scm-bid-formplugin", new Object[0]), "】：");
                builder.append(str);
            }
            String result = builder.toString();
            return result;
        }
        DynamicObject bidProject = evalution.getDynamicObject("bidproject");
        //判断当前业务存不存在未处理完成的异常业务
        //是否存在补充入围的业务
        String formId = this.getAppId() +"_supplierinvitation";
        QFilter bidProjectFilter = new QFilter("bidproject.id","=",bidProject.getPkValue());
        Set<Object> statusSet = new HashSet<>();
        statusSet.add("A");
        statusSet.add("B");
        statusSet.add("I");
        QFilter status = new QFilter("billstatus","in",statusSet);
        boolean exists = QueryServiceHelper.exists(formId,new QFilter[]{bidProjectFilter,status});
        if (exists) {
            String str = String.format(ResManager.loadKDString("%s存在未完成的增补入围，请处理完后再进行质疑。", "BidEvaluationList_33", "scm-bid-formplugin", new Object[0]), "】：");
            builder.append(str);
            return builder.toString();
        }
        //是否存在重新发标的业务
        formId = this.getAppId() + "_" + "bidpublish";
        exists = QueryServiceHelper.exists(formId,new QFilter[]{bidProjectFilter,status});
        if (exists) {
            String str = String.format(ResManager.loadKDString("%s存在未完成的发标，请处理完后再进行质疑。", "BidEvaluationList_34", "scm-bid-formplugin", new Object[0]), "】：");
            builder.append(str);
            return builder.toString();
        }
        //新增多轮质疑单据
        String evaltype = evalution.getString("evaltype");
        // Builds the show parameter for a new challenge bill tied to this project and evaluation
        // type.
        BillShowParameter billShowParameter = questionClarifyUtil.addNewMultiQuestionClarifyBill(this.getAppId(),bidProject.getPkValue(),evaltype);

        Object bidevaluationId = evalution.get("id");
        // The new challenge bill receives the evaluation, supplier invitation, bid publish and bid
        // open ids as "historyMap".
        Map historyMap = new HashMap();
        historyMap.put("bidevaluationid", bidevaluationId);
        historyMap.put("supplierinvitationid", evalution.getLong("supplierinvitationid"));
        historyMap.put("bidpublishid", evalution.get("bidpublishid"));
        historyMap.put("bidopenid", evalution.get("bidopenid"));
        billShowParameter.setCustomParam("historyMap",historyMap);

        // Passes the project's organization id, read from its "org" object, to the new bill.
        billShowParameter.setCustomParam("org", bidProject.getDynamicObject("org").getString("id"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
        // An empty string tells afterDoOperation there is nothing to show.
        return "";
    }
}
