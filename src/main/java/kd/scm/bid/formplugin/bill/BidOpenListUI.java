/*
 * Drives the bid-open bill list: it gates list operations and toolbar clicks, switches between the
 * normal list and a history list of INVALIDXX bills, opens related forms, and rewrites two columns
 * on each page of data. Submitting spans three handlers. beforeItemClick checks evaluation
 * experts, and beforeDoOperation checks sections and uploaded files. A confirm answer stored in
 * the page cache under "agreeHasNoFile" or "agreeSubmit" lets the re-invoked submit pass, after
 * which those flags are reset. History mode follows the "checkhistory" custom parameter. A
 * root-org system parameter "enable" toggles the history button, the billno column and the submit
 * file check.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 开标列表插件
 */
public class BidOpenListUI extends AbstractListPlugin {
    /**
     * Its text "submitMessage" is the callback id that confirmCallBack matches as a literal; a Yes
     * there sets the "agreeSubmit" page-cache flag that lets a submit pass the all-eliminated
     * section check.
     */
    private static final String CALLBACK_MESSAGESUBMIT = "submitMessage";
    /**
     * Field key of the list column whose hyperlink opens the project-process form for the row's
     * bid project.
     */
    private String KEY_CURRENTSTEP = "bidproject_currentstep";
    /**
     * Although it holds "billno", this key has two uses: MyListDataProvider overwrites that column
     * with the count of distinct tendering suppliers, and a hyperlink click on it opens the
     * supplier back-bid form.
     */
    private static final String BIDUNITAMOUNT = "billno";

    /**
     * Loads bid-open bills by primary key and tells whether the step after bid opening has
     * started.
     */
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();
    /**
     * Loads the full bid project for the expert-adjustment checks.
     */
    private IBidProjectService bidProjectService = new BidProjectServiceImpl();
    /**
     * Asked only whether a project's bid documents are all audited before a bill may be edited.
     */
    private IBidDocumentService documentService = new BidDocumentServiceImpl();

    /**
     * Callback id whose Yes answer in confirmCallBack re-invokes submit without setting any
     * page-cache flag.
     */
    private static final String CALLBACK_PROFICIENT = "callback_proficient";

    /**
     * Runs before every list operation. For "bidopen" it validates a single selected bill and then
     * swaps the operation for "modify". For "submit" it validates sections and files, asks for
     * confirmation where needed, and resets the confirmation flags once every check passes. Any
     * failed check cancels the operation and shows a tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        // Both option variables are set for every operation key, before any key-specific check, so
        // the operation always receives them when started from this list.
        operate.getOption().setVariableValue("form", "List");
        operate.getOption().setVariableValue("isBidCenter", "0");
        BillList list = this.getControl("billlistap");
        String key = operate.getOperateKey();
        if (StringUtils.equals(key, "bidopen")) {
            ListSelectedRowCollection rows = list.getSelectedRows();
            // More than one row cancels; with no row selected neither branch runs and the
            // operation goes on without these checks.
            if (rows.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("编制不允许多选。", "BidOpenListUI_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else if (rows.size() == 1) {
                // The primary key is cast to Long, so the list's bill ids must be Long values.
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = this.bidOpenService.getBidOpenById(id);
                Long projectId = bidOpen.getLong("bidproject.id");
                String billstatus = bidOpen.getString("billstatus");
                String billno = bidOpen.getString("billno");
                // Turns the bill number into a message prefix, e.g. "KB001" becomes "KB001："; an
                // empty number stays empty, and a null one is formatted by String.format as
                // "null".
                if (billno != null && !StringUtils.equals(billno, "")) {
                    billno = billno + "：";
                }
                // Only the not-started (DISBEGIN) and saved (SAVE) statuses may be edited; every
                // other status cancels.
                if (!BillStatusEnum.DISBEGIN.getVal().equals(billstatus)
                        && !BillStatusEnum.SAVE.getVal().equals(billstatus)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s只能编制未开始和暂存状态的数据。",
                            "BidOpenListUI_1", "scm-bid-formplugin", new Object[0]), billno));
                    args.setCancel(true);
                    return;
                }

                // 若存在未审批的标书编制，则不允许编制
                if (!this.documentService.checkDocumentAudited(projectId)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s存在未审批的标书编制，不允许编制。", "BidOpenListUI_2", "scm-bid-formplugin",
                                    new Object[0]),
                            billno));
                    args.setCancel(true);
                    return;
                }

                // Reloads the same bill with just the open type, status and project fields needed
                // for the stage-order check.
                DynamicObject bidOpenCur = BusinessDataServiceHelper.loadSingle(id,
                        FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                        "opentype,billstatus,bidproject.id," + "bidproject.bidopentype");

                String bidOpenType = bidOpenCur.getString("bidproject.bidopentype");
                DynamicObject bidProject = bidOpenCur.getDynamicObject("bidproject");
                // Matches bills of the same project whose status isn't "XX"; the open-type
                // condition is added below according to the project's opening order.
                QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue())
                        .and(new QFilter("billstatus", "!=", "XX"));
                // With technical-then-business opening, the filter narrows to the project's
                // technical bill. Example: editing the business bill while that technical bill is
                // saved but not opened cancels the edit. Once the technical bill is OPEN or
                // INVALID, or if none exists, the edit goes on.
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
                    qFilter = qFilter.and(new QFilter("opentype", "=",
                            BidOpenTypeEnum.TECHNICAL.getValue()));

                    // loadSingle returns null when no bill matches, which the check below treats
                    // as nothing blocking.
                    DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(
                            FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                            "opentype,billstatus,bidproject.id," + "bidproject.bidopentype",
                            new QFilter[]{qFilter});
                    if (bidOpenCheck != null
                            && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus"))
                            && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))
                            && StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), bidOpenCur.getString("opentype"))) {
                        args.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("技术标未开标，不允许编辑。", "BidOpenListUI_3",
                                        "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
                    // Mirror case for business-then-technical opening: a technical bill can't be
                    // edited until the project's business bill is OPEN or INVALID.
                    qFilter = qFilter.and(new QFilter("opentype", "=",
                            BidOpenTypeEnum.BUSSINESS.getValue()));

                    DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(
                            FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                            "opentype,billstatus,bidproject.id," + "bidproject.bidopentype",
                            new QFilter[]{qFilter});
                    if (bidOpenCheck != null
                            && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus"))
                            && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))
                            && StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), bidOpenCur.getString("opentype"))) {
                        args.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("商务标未开标，不允许编辑。", "BidOpenListUI_4",
                                        "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
                // When every check passes, "bidopen" itself is always cancelled and the view runs
                // "modify" in its place, so the edit happens through the modify operation.
                args.setCancel(true);
                this.getView().invokeOperation("modify");
            }
        }

        if (StringUtils.equals(key, "submit")) {
            ListSelectedRowCollection rows = list.getSelectedRows();
            // The same multi-row rule as beforeItemClick is repeated here for the operation
            // itself.
            if (rows.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量提交开标数据。", "BidOpenListUI_5", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (rows.size() == 1) {
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = this.bidOpenService.getBidOpenById(id);
                // 标段
                DynamicObjectCollection sections = bidOpen.getDynamicObjectCollection("bidsection");
                // 标段供应商均淘汰或未投标，设置标签
                Boolean isFileNull = false;
                // Becomes true when any section has suppliers that are all invalid or
                // non-tendering; such a submit is blocked unless "agreeSubmit" is cached.
                Boolean allNull = false;
                // Decides at the end whether both page-cache confirmation flags are reset; it
                // turns false only on paths that stop this submit.
                Boolean isAllThrough = true;
                BillList view = this.getView().getControl("billlistap");

                // App id of the list's bill entity, used to read the root-org "enable" parameter.
                String appId = ((BillEntityType) view.getEntityType()).getAppId();
                boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID,
                        "enable");
                // 启用参数且项目未启用发布时为 true
                boolean isBreak = false;
                if (enable) {
                    if (!bidOpen.getBoolean("bidProject.bidpublish")) {
                        isBreak = true;
                    }
                }
                String billStatus = bidOpen.getString("billstatus");
                // Only the not-started status is rejected here; saved and any other status go on
                // to the section checks.
                if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(), billStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("开标单据是暂存状态，才允许提交。",
                            "BidOpenListUI_6", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Each section starts with isAllNull true, and one supplier that is both valid and
                // tendering clears it. A section with at least one supplier, none of them valid
                // and tendering, sets allNull. Example: S1 (invalid, tendering) and S2 (valid, not
                // tendering) leave isAllNull true, so allNull becomes true. A section with no
                // suppliers never sets it.
                for (DynamicObject section : sections) {
                    Boolean isAllNull = true;
                    // 是否存在投标单位
                    Boolean isSupplier = false;
                    // 供应商分录
                    DynamicObjectCollection supps = section.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supp : supps) {
                        isSupplier = true;
                        // 是否作废
                        Boolean isInvalid = supp.getBoolean("supplier_isinvalid");
                        // 是否参与本次投标
                        Boolean isTender = supp.getBoolean("supplier_istender");
                        if (!isInvalid && isTender) {
                            isAllNull = false;
                        }
                        // File counts are checked for every tendering supplier, invalid ones
                        // included; both the technical and the commercial count being zero marks
                        // the submit as having a file-less entry.
                        if (isTender) {
                            Long techNum = supp.getLong("supplier_techfile");
                            Long comNum = supp.getLong("supplier_comfile");
                            if (techNum == 0 && comNum == 0) {
                                isFileNull = true;
                            }
                        }
                    }
                    if (isSupplier && isAllNull) {
                        allNull = true;
                    }
                }

                if (allNull) {
                    String isAgreeSubmit = null;
                    // Any exception from the page cache is swallowed and leaves the value null,
                    // which counts as not agreed.
                    try {
                        isAgreeSubmit = this.getPageCache().get("agreeSubmit");
                    } catch (Exception ignored) {
                        // ignored
                    }
                    // Without the "agreeSubmit" flag the submit is cancelled with a tip and no
                    // dialog; in this plugin that flag is only set when a "submitMessage" confirm
                    // is answered Yes.
                    if (isAgreeSubmit == null) {
                        isAllThrough = false;
                        this.getView().showTipNotification(
                                ResManager.loadKDString("存在标段供应商均淘汰或未投标，不允许提交。", "BidOpenListUI_19",
                                        "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                // isBreak can only be true while enable is true, so this check runs exactly when
                // the parameter is off and some tendering entry has no files.
                if (!enable && !isBreak && isFileNull) {
                    String agreeHasNoFile = null;
                    try {
                        agreeHasNoFile = this.getPageCache().get("agreeHasNoFile");
                    } catch (Exception ignored) {
                        // ignored
                    }
                    // First pass: show an OK/Cancel confirm with callback id "agreeHasNoFile" and
                    // cancel this submit. A Yes makes confirmCallBack cache "yes" and invoke
                    // submit again. That second run reaches this point with the flag set and goes
                    // through.
                    if (agreeHasNoFile == null) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("agreeHasNoFile",
                                this);
                        this.getView().showConfirm(
                                ResManager.loadKDString("存在未上传标书的分录，请确认是否提交？", "BidOpenListUI_8", "scm-bid-formplugin",
                                        new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                confirmCallBackListener);
                        args.setCancel(true);
                        isAllThrough = false;

                    } else {
                        isAllThrough = true;
                    }
                }
                // Both flags are reset to null once the submit passes, so the next submit asks for
                // confirmation again instead of reusing an earlier answer.
                if (isAllThrough) {
                    this.getPageCache().put("agreeHasNoFile", null);
                    this.getPageCache().put("agreeSubmit", null);
                }
            }
        }
    }


    /**
     * History mode is signalled by a non-empty "checkhistory" custom parameter. In that mode both
     * the common and the scheme filter column lists are emptied, so the filter panel offers no
     * fields; otherwise the panel is left as the framework built it.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String checkhistory = (String) parameter.getCustomParam("checkhistory");
        Boolean enable = StringUtils.isNotEmpty(checkhistory);
        if (enable) {
            List<FilterColumn> commonFilter = args.getCommonFilterColumns();
            List<FilterColumn> schemeFilterColumn = args.getSchemeFilterColumns();
            commonFilter.clear();
            schemeFilterColumn.clear();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String checkhistory = (String) parameter.getCustomParam("checkhistory");
        // Normal list: bills in status INVALIDXX are hidden.
        if (StringUtils.isEmpty(checkhistory)) {
            QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
            filters.add(qFilter);
        } else {
            // History list: only INVALIDXX bills of the project and open type passed as custom
            // parameters, and only those whose sourcebillstatus isn't the not-started status;
            // these parameter names match what afterDoOperation sets when it opens the history
            // list.
            Object bidProjectId = parameter.getCustomParam("bidProjectId");
            Object opentype = parameter.getCustomParam("opentype");
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            QFilter qFilter1 = new QFilter("opentype", "=", opentype);
            QFilter qFilter2 = new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal());
            QFilter qFilter3 = new QFilter("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal());
            filters.add(qFilter.and(qFilter1).and(qFilter2).and(qFilter3));
        }
        // 取消主组织过滤
        e.setMainOrgQFilter(null);
        super.setFilter(e);
    }

    /**
     * Runs after an operation. A result that exists and failed stops here, while a null result is
     * treated as success. "proficientadjust" opens the expert-adjustment form after status and
     * stage checks. "checkhistory" opens the history list when INVALIDXX bills exist.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        BillList list = this.getControl("billlistap");
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        if (StringUtils.equals("proficientadjust", key)) {
            ListSelectedRowCollection rows = list.getSelectedRows();
            // Multi-select only shows a tip; nothing is cancelled because the operation has
            // already run.
            if (rows.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("“评标专家”调整不允许多选。", "BidOpenListUI_9", "scm-bid-formplugin", new Object[0]));
                return;
            } else if (rows.size() == 1) {
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = this.bidOpenService.getBidOpenById(id);
                Long projectId = bidOpen.getLong("bidproject.id");
                DynamicObject project = this.bidProjectService.getBidProjectAllById(projectId);
                String status = bidOpen.getString("billstatus");
                // 后续是否未开始
                Boolean nextUnStarted = this.bidOpenService.checkNextStepUnStarted(project, BidStepEnum.BidOpen);
                Object bidProjectPk = project.getPkValue();
                // Built on the project's primary key; the three status exclusions are chained onto
                // it before it is passed to QueryServiceHelper.exists.
                QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPk);
                qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
                qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.DISBEGIN.getVal()));
                qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal()));
                QFilter[] qFilters = new QFilter[]{qFilter};
                // 若存在有效的在线评标记录，则不允许调整
                boolean isExiOthStatOnlBidEval = QueryServiceHelper.exists("bid_onlinebideval", qFilters);
                String billno = bidOpen.getString("billno");
                // 开标方式
                String bidOpenType = bidOpen.getString("bidproject.bidopentype");
                // 开标类型
                String openType = bidOpen.getString("opentype");
                // In two-stage opening experts are adjusted only on the first stage's bill. With
                // technical-then-business, a business bill is sent back to the technical bill, and
                // the reverse holds for business-then-technical.
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)
                        && StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请在技术标开标调整。", "BidOpenListUI_10", "scm-bid-formplugin", new Object[0]));
                    return;
                } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)
                        && StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请在商务标开标调整。", "BidOpenListUI_11", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                // Allowed statuses are AUDITED, OPEN and the literal "P"; any other status is
                // reported by its alias.
                if (!StringUtils.equals(status, BillStatusEnum.AUDITED.getVal())
                        && !StringUtils.equals(status, BillStatusEnum.OPEN.getVal())
                        && !StringUtils.equals(status, "P")) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%1$s：单据状态为%2$s，不允许评标专家调整。", "BidOpenListUI_12", "scm-bid-formplugin",
                                    new Object[0]),
                            billno, BillStatusEnum.getAliasByVal(status)));
                    return;
                } else if (!nextUnStarted || isExiOthStatOnlBidEval) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s：已发生后续业务，不允许评标专家调整。", "BidOpenListUI_13",
                                    "scm-bid-formplugin", new Object[0]),
                            billno));
                    return;
                }

                // Opens bid_bidopen_proadjust as a modal form in add-new status; the bid-open id
                // is passed as a string custom parameter named "id".
                Map<String, Object> editMap = new HashMap<>(16);
                editMap.put("formId", getOpenFormId("bidopen_proadjust"));
                OperationStatus editStatus = OperationStatus.ADDNEW;
                FormShowParameter editPara = FormShowParameter.createFormShowParameter(editMap);
                OpenStyle editOpenStyle = editPara.getOpenStyle();
                editOpenStyle.setShowType(ShowType.Modal);
                editPara.setStatus(editStatus);
                editPara.setCustomParam("id", id.toString());
                // 打开表单
                this.getView().showForm(editPara);
            }
        }

        if (StringUtils.equals("checkhistory", key)) {
            // Uses the row the list currently points at, not the multi-selection, to find the
            // bill's project and open type.
            IListView listView = (IListView) this.getView();
            ListSelectedRow sr = listView.getCurrentSelectedRowInfo();
            Object openKeyValue = sr.getPrimaryKeyValue();
            DynamicObject tempLoadSingle = BusinessDataServiceHelper.loadSingle(openKeyValue,
                    FormTypeConstants.getFormConstant("bidopen", this.getClass()));
            Object bidProjectId = tempLoadSingle.getDynamicObject("bidproject").getPkValue();

            // The open type is read from the bill loaded as bid_bidopen, while the project id
            // above comes from the entity named by the "bidopen" form constant.
            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(openKeyValue, "bid_bidopen");
            // Any bill of the same project and open type in status INVALIDXX counts as history;
            // the loaded array serves only the emptiness check.
            DynamicObject[] openColl = BusinessDataServiceHelper.load(
                    FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[]{
                            new QFilter("bidproject.id", "=", bidProjectId),
                            new QFilter("opentype", "=", bidOpen.get("opentype")),
                            new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())});
            if (openColl.length > 0) {
                // The history list gets bidProjectId, opentype and checkhistory as custom
                // parameters, the names that filterContainerInit and setFilter read. It opens
                // single-select in a new main tab. setFilter also requires sourcebillstatus other
                // than DISBEGIN, so the opened list can hold fewer rows than were found here.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("bidProjectId", bidProjectId);
                listShowParameter.setCustomParam("opentype", bidOpen.get("opentype"));
                listShowParameter.setCustomParam("checkhistory", "checkhistory");
                listShowParameter.setMultiSelect(false);
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter
                        .setBillFormId(FormTypeConstants.getFormConstant("bidopen_history", this.getClass()));
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无历史开标记录。", "BidOpenListUI_20", "scm-bid-formplugin", new Object[0]));
            }

        }


    }

    /**
     * Handles three confirm dialogs. For "submitMessage" and "agreeHasNoFile", Yes caches the
     * matching flag as "yes" and invokes submit again, so beforeDoOperation lets that check pass.
     * Any other answer clears both flags, so the next submit starts over. For CALLBACK_PROFICIENT,
     * Yes only re-invokes submit and any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(key, "submitMessage")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeSubmit", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getPageCache().put("agreeSubmit", null);
                this.getPageCache().put("agreeHasNoFile", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "agreeHasNoFile")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeHasNoFile", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getPageCache().put("agreeSubmit", null);
                this.getPageCache().put("agreeHasNoFile", null);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_PROFICIENT)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("submit");
            }
        }
    }

    /**
     * Runs on a toolbar click before the submit operation starts. The check applies to one
     * selected bill that has expert rows and whose project doc type is "MULTI". At least one
     * expert must be flagged for technical evaluation and one for commercial evaluation. Otherwise
     * the click is cancelled with a tip.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtils.equals("submit", evt.getOperationKey())) {
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量提交开标数据。", "BidOpenListUI_5", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
            } else if (rows.size() == 1) {
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject bidOpen = this.bidOpenService.getBidOpenById(id);
                DynamicObjectCollection proficientColl = bidOpen.getDynamicObjectCollection("bidopen_proficient");
                // A bill with no expert rows, or whose project doc type is anything but "MULTI",
                // passes unchecked.
                if (proficientColl.isEmpty()) {
                    return;
                }

                DynamicObject bidproject = bidOpen.getDynamicObject("bidproject");
                String docType = bidproject.getString("doctype");
                if (!StringUtils.equals("MULTI", docType)) {
                    return;
                }

                boolean hasTechnical = false;
                boolean hasCommercial = false;
                // Each flag latches once any row sets it, and the loop stops early when both are
                // found. Example: rows (technical only) and (neither) give hasTechnical true and
                // hasCommercial false, so the commercial-experts message is shown.
                for (DynamicObject proficientOne : proficientColl) {
                    if (hasCommercial && hasTechnical) {
                        break;
                    }

                    if (!hasTechnical) {
                        hasTechnical = proficientOne.getBoolean("proficient_technical");
                    }
                    if (!hasCommercial) {
                        hasCommercial = proficientOne.getBoolean("proficient_commercial");
                    }
                }

                if (hasTechnical && hasCommercial) {
                    return;
                }
                String confirmMessage = "";
                // Neither flag set means no expert row has any evaluation content ticked.
                if (!hasTechnical && !hasCommercial) {
                    confirmMessage = ResManager.loadKDString("存在未设置“评标内容”的专家分录，不允许提交。", "BidOpenListUI_15",
                            "scm-bid-formplugin", new Object[0]);
                } else if (!hasTechnical) {
                    confirmMessage = ResManager.loadKDString("技术标评标专家不能为空。", "BidOpenListUI_21",
                            "scm-bid-formplugin", new Object[0]);
                } else if (!hasCommercial) {
                    confirmMessage = ResManager.loadKDString("商务标评标专家不能为空。", "BidOpenListUI_22",
                            "scm-bid-formplugin", new Object[0]);
                }

                if (StringUtils.isEmpty(confirmMessage)) {
                    return;
                }
                this.getView().showTipNotification(confirmMessage);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only delegates to the base handler; the submit checks run in beforeItemClick and
        // beforeDoOperation.
        super.itemClick(evt);
    }

    /**
     * Handles hyperlinks in three columns. The current-step column opens bid_projectprocess as a
     * modal view for the row's project. The billno column opens the supplier back-bid bill. The
     * project-name columns keep the default link action unless the other opening stage blocks it.
     * The first two branches always cancel the default action.
     */
    @Override
    @SdkDeprecated
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (StringUtils.equals(KEY_CURRENTSTEP, args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            ListSelectedRow sr = listView.getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            // Only bidproject.id is loaded, since the process form receives nothing else.
            DynamicObject bidopen = this.bidOpenService.getBidOpenById((Long) id, "bidproject.id");
            // 打开表单
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", bidopen.get("bidproject.id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(BIDUNITAMOUNT, args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            ListSelectedRow sr = listView.getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            DynamicObject bidopen = this.bidOpenService.getBidOpenById((Long) id,
                    "id," + "bidproject.id,opentype,bidopendeadline");

            // Finds a supplier back-bid record of the row's project; when none exists the form
            // opens without a primary key.
            DynamicObject supplierBackBid = BusinessDataServiceHelper.loadSingle(
                    FormTypeConstants.getFormConstant("supplierbackbid", this.getClass()), "bidsection",
                    new QFilter[]{new QFilter("bidproject", "=", bidopen.get("bidproject.id"))});
            // 打开表单
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("supplierbackbid", this.getClass()));
            showParameter.setCustomParam("bidProjectId", bidopen.get("bidproject.id"));
            showParameter.setCustomParam("opentype", bidopen.getString("opentype"));
            showParameter.setCustomParam("bidopenid", bidopen.getString("id"));
            // When the list's form id ends with "_bidopen_history", the bill's deadline and the
            // list's form id are passed as extra custom parameters.
            String billFormId = listView.getBillFormId();
            if (billFormId.endsWith("_bidopen_history")) {
                showParameter.setCustomParam("biddealinedate", bidopen.getString("bidopendeadline"));
                showParameter.setCustomParam("billFormId", billFormId);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (supplierBackBid != null) {
                showParameter.setPkId(supplierBackBid.getPkValue());
            }
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);

        } else if (StringUtils.equals("bidproject_name", args.getHyperLinkClickEvent().getFieldName())
                || StringUtils.equals("bidprojectname", args.getHyperLinkClickEvent().getFieldName())) {
            // Unlike the other branches, the default link action is cancelled only if the stage
            // check below fails.
            IListView listView = (IListView) this.getView();
            ListSelectedRow sr = listView.getCurrentSelectedRowInfo();
            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(),
                    FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                    "opentype,billstatus," + "bidproject.id,bidproject.bidopentype,bidpublishid");

            String bidOpenType = bidOpen.getString("bidproject.bidopentype");
            DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
            // Bills of the project in any status but INVALID or INVALIDXX; when this bill has a
            // non-zero bidpublishid, the match is narrowed to the same publish id.
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
            qFilter.and(new QFilter("billstatus", "not in",
                    new String[]{BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()}));
            if (bidOpen.getLong("bidpublishid") != 0) {
                qFilter.and("bidpublishid", "=", bidOpen.getLong("bidpublishid"));
            }
            // Same stage-order rule as the "bidopen" operation: a business bill under
            // technical-then-business, or a technical bill under business-then-technical, can't be
            // opened while the first-stage bill is neither OPEN nor INVALID.
            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
                qFilter = qFilter.and(new QFilter("opentype", "=",
                        BidOpenTypeEnum.TECHNICAL.getValue()));

                DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(
                        FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                        "opentype,billstatus,bidproject.id," + "bidproject.bidopentype",
                        new QFilter[]{qFilter});
                if (bidOpenCheck != null
                        && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus"))
                        && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))
                        && StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), bidOpen.getString("opentype"))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("技术标未开标，不允许编辑。", "BidOpenListUI_3",
                                    "scm-bid-formplugin", new Object[0]));
                }
            } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
                qFilter = qFilter.and(new QFilter("opentype", "=",
                        BidOpenTypeEnum.BUSSINESS.getValue()));

                DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(
                        FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                        "opentype,billstatus,bidproject.id," + "bidproject.bidopentype",
                        new QFilter[]{qFilter});
                if (bidOpenCheck != null
                        && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus"))
                        && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))
                        && StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), bidOpen.getString("opentype"))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("商务标未开标，不允许编辑。", "BidOpenListUI_4",
                                    "scm-bid-formplugin", new Object[0]));
                }
            }

        }


    }

    /**
     * 根据表单类型获取要打开的表单标识
     *
     * @param formType 表单类型
     * @return {@link String }
     */
    public String getOpenFormId(String formType) {
        // Maps "bidopen_proadjust" to bid_bidopen_proadjust and "projectprocess" to
        // bid_projectprocess; any other type returns null.
        String formId;
        switch (formType) {
            case "bidopen_proadjust":
                formId = "bid_bidopen_proadjust";
                break;
            case "projectprocess":
                formId = "bid_projectprocess";
                break;
            default:
                formId = null;
                break;
        }
        return formId;
    }

    /**
     * Installs MyListDataProvider so every page goes through its column rewriting, and hides the
     * "checkhistory" control when the root-org "enable" parameter is off.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MyListDataProvider());

        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID,
                "enable");
        if (!enable) {
            this.getView().setVisible(false, "checkhistory");
        }
    }

    /**
     * Loads each page normally, then reloads the page's bid-open bills to fill two computed
     * columns: billno with the count of distinct tendering suppliers and showopendate with the
     * opening time for the bill's open type.
     */
    static class MyListDataProvider extends ListDataProvider {
        private static final String BIDSECTION = "bidsection";
        private static final String SUPPLIERENTRY = "supplierentry";

        @Override
        public DynamicObjectCollection getData(int startRow, int pageSize) {
            DynamicObjectCollection rows = super.getData(startRow, pageSize);
            if (rows.isEmpty()) {
                return rows;
            }
            // The app prefix comes from the bid project's entity name on the first row: a name
            // containing "rebm" selects rebm_bidopen and anything else bid_bidopen, and the whole
            // page uses that one prefix.
            String bidProjectName = rows.get(0).getDynamicObject("bidproject").
                    getDataEntityType().getName();
            String appId;
            if (bidProjectName.contains("rebm")) {
                appId = "rebm";
            } else {
                appId = "bid";
            }
            List<Object> pkIdList = rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if (pkIdList != null && pkIdList.size() > 0) {
                DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + "_bidopen",
                        BIDSECTION + ".id," + SUPPLIERENTRY + ".supplier_istender," +
                                SUPPLIERENTRY
                                + ".supplier,bidopentime,techopenbidtime,busopenbidtime,opentype,showopendate",
                        new QFilter[]{new QFilter("id", "in", pkIdList)});
                HashMap<String, Integer> supplierCountMap = new HashMap<>();
                Map<String, Date> openDateMap = new HashMap<>();
                // One TreeSet is reused and cleared per bill, so a supplier tendering in several
                // sections of a bill is counted once. Example: section A has S1 tendering and S2
                // not, and section B has S1 and S3 tendering. The set then holds S1 and S3, giving
                // 2.
                TreeSet<Object> supplierIdSet = new TreeSet<>();
                for (DynamicObject bidOpen : bidOpenArray) {
                    supplierIdSet.clear();
                    DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection(BIDSECTION);
                    for (DynamicObject bidSection : bidSectionCol) {
                        DynamicObjectCollection supplierEntryColl = bidSection
                                .getDynamicObjectCollection(SUPPLIERENTRY);
                        for (DynamicObject supplierEntry : supplierEntryColl) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplierEntry.getBoolean("supplier_istender") && supplier != null) {
                                supplierIdSet.add(supplier.getPkValue());
                            }
                        }
                    }
                    supplierCountMap.put(bidOpen.getPkValue().toString(), supplierIdSet.size());
                    // TECHNICAL takes techopenbidtime, BUSSINESS busopenbidtime and MULTI
                    // bidopentime; any other open type leaves no entry, so that row's showopendate
                    // is set to null.
                    String opentype = bidOpen.getString("opentype");
                    if ("TECHNICAL".equals(opentype)) {
                        openDateMap.put(bidOpen.getPkValue().toString(), bidOpen.getDate("techopenbidtime"));
                    } else if ("BUSSINESS".equals(opentype)) {
                        openDateMap.put(bidOpen.getPkValue().toString(), bidOpen.getDate("busopenbidtime"));
                    } else if ("MULTI".equals(opentype)) {
                        openDateMap.put(bidOpen.getPkValue().toString(), bidOpen.getDate("bidopentime"));
                    }
                }

                for (DynamicObject row : rows) {
                    // Rows are matched by id string; a row absent from the reloaded bills gets the
                    // text "null" in billno, because a null count is concatenated with an empty
                    // string.
                    Integer count = supplierCountMap.get(row.getString("id"));
                    Date openDate = openDateMap.get(row.getString("id"));

                    // The count is written as text into the billno column, whose hyperlink then
                    // opens the supplier back-bid form.
                    row.set(BIDUNITAMOUNT, count + "");
                    row.set("showopendate", openDate);
                }
            }
            return rows;
        }
    }
    /**
     * Only the billno column is touched: its visibility is set to 63 when the root-org "enable"
     * parameter is on and to 0 when it is off. The same switch hides the history button and gates
     * the submit file check.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 列表列
        List<IListColumn> columnList = args.getListColumns();
        String appId = this.getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID,
                "enable");
        for (IListColumn item : columnList) {
            String fieldName = item.getListFieldKey();
            if ("billno".equals(fieldName)) {
                item.setVisible(enable ? 63 : 0);
            }
        }
    }

    /**
     * App id of the list's bill entity type, read from the list control and used for the
     * system-parameter lookups.
     */
    public String getAppId() {
        BillList view = this.getControl("billlistap");
        return ((BillEntityType) view.getEntityType()).getAppId();
    }
}
