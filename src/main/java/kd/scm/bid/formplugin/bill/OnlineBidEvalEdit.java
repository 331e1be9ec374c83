/*
 * Drives the online bid evaluation bill form: on load it builds the per-section supplier entries
 * from the source bid-open bill, hides fields according to evaluation type, evaluation method and
 * the dark-bid flag, and decides whether the current user may see the list price comparison
 * button. Clicking a section row embeds a per-section scoring form in a container. Before another
 * section is shown, or before save or submit, that form's score rows are serialized into the page
 * cache under the section id. Save and submit then check those cached rows and write them to the
 * database. A progress bar polls onProgress while the bill is editable and triggers a periodic
 * save, with its state kept in two page cache keys. When submit finds zero scores it asks for
 * confirmation and re-invokes submit with an "afterconfirm" option that skips the checks.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.bill.util.NumberUtil;
import kd.scm.bid.formplugin.bill.util.OnlineBidEvalScoreUtil;
import kd.scm.bid.formplugin.bill.util.OnlineBidEvalUtil;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 在线评标
 *
 */
public class OnlineBidEvalEdit extends BidBillEdit implements RowClickEventListener, ProgresssListener, CellClickListener {
    /**
     * Page cache key for the current progress percent, stored as a decimal string; onProgress
     * reads it, advances it and writes it back on every poll.
     */
    public static final String CACHEKEY_PROGRESS = "progress";
    /**
     * Page cache key for the auto-save state: "true" while running, "false" after
     * stopSaveProgress, and unset when the cycle was never started on this page.
     */
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    /**
     * Operate key that afterDoOperation compares against to open the question clarification list
     * for this bill's project.
     */
    public static final String QUESTIONCLARIFYLIST = "questionclarifylist";

    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    protected OnlineBidEvalUtil onlineBidEvalUtil = new OnlineBidEvalUtil();

    /**
     * Reads stored score details for sections that have no snapshot in the page cache, so submit
     * can still check them.
     */
    protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

    /**
     * Used by cellClick to find the single file record of a supplier in a bid-open section.
     */
    protected IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

    /**
     * The service app id prefixes entity names such as appId + "_onlinebideval" and "_project",
     * and is passed to most helpers; updateSupplierEntry also compares it with "rebm" to copy
     * extra list fields.
     */
    public String getAppId() {
        String appName = this.getView().getFormShowParameter().getServiceAppId();
        return appName;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering here means every poll of the bar reaches onProgress; the bar only starts
        // polling after startSaveProgress calls start().
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only invalid and auditing bills lose buttons: both hide submit, unsubmit and save, and
        // auditing bills also hide the evaluation date. Other statuses keep the default layout.
        String status = (String) this.getModel().getValue("billstatus");
        if (StringUtils.equals(status, BillStatusEnum.INVALID.getVal())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_unsubmit", "bar_save"});
        } else if (StringUtils.equals(status, BillStatusEnum.AUDITING.getVal())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bidevaluationdate", "bar_submit", "bar_unsubmit", "bar_save"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = (String) this.getModel().getValue("billstatus");
        // Closing never asks about unsaved changes; afterBindData also clears the changed flag
        // after it generates entries.
        e.setCheckDataChange(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Row clicks on both section grids go to entryRowClick, cell clicks on the enrollment,
        // supplier and section grids go to cellClick, and the two advice text fields get click
        // listeners.
        EntryGrid sectionEntryGrid = this.getControl("bidsection");
        sectionEntryGrid.addRowClickListener(this);
        EntryGrid sectionEnRollEntryGrid = this.getControl("bidsectionenroll");
        sectionEnRollEntryGrid.addRowClickListener(this);
        EntryGrid sectionEnCellEntryGrid = this.getView().getControl("bidsectionenroll");
        sectionEnCellEntryGrid.addCellClickListener(this);
        EntryGrid entryGrid = this.getView().getControl("supplierentry");
        entryGrid.addCellClickListener(this);
        EntryGrid sectionGrid = this.getView().getControl("bidsection");
        sectionGrid.addCellClickListener(this);
        LargeTextEdit techevaladvice = this.getView().getControl("techevaladvice");
        techevaladvice.addClickListener(this);
        LargeTextEdit bsevaladvice = this.getView().getControl("bsevaladvice");
        bsevaladvice.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty obj = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is used, both for the new value (text, or null) and for
        // the row index.
        final String newValue = changeSet[0].getNewValue() == null ? null : changeSet[0].getNewValue().toString();
        //获取变更的行
        int rowIndex = changeSet[0].getRowIndex();
        // Each advice text exists as a tag field and a plain field that mirror each other: editing
        // the tag copies its text into the field bound to the LargeTextEdit control on the same
        // row.
        if (obj != null && "techevaladvice_tag".equals(obj.getName())) {
            LargeTextEdit largeTextEdit = this.getView().getControl("techevaladvice");
            String field = largeTextEdit.getFieldKey();
            this.getModel().setValue(field, newValue, rowIndex);
        }
        if (obj != null && "bsevaladvice_tag".equals(obj.getName())) {
            LargeTextEdit largeTextEdit = this.getView().getControl("bsevaladvice");
            String field = largeTextEdit.getFieldKey();
            this.getModel().setValue(field, newValue, rowIndex);
        }
        // Editing the plain field copies the tag field's current value back into it, so the tag
        // value wins when both exist; the tag is read without a row index.
        if (obj != null && "techevaladvice".equals(obj.getName())) {
            Object techevaladvice_tag = this.getModel().getValue("techevaladvice_tag");
            this.getModel().setValue("techevaladvice", techevaladvice_tag, rowIndex);
        }
        if (obj != null && "bsevaladvice".equals(obj.getName())) {
            Object bsevaladvice_tag = this.getModel().getValue("bsevaladvice_tag");
            this.getModel().setValue("bsevaladvice", bsevaladvice_tag, rowIndex);
        }
        // Picking a tax rate record copies its taxrate number into the plain taxrate field of the
        // same row; clearing the record sets that field to 0.
        if (obj != null && "bd_taxrate".equals(obj.getName())) {
            int rowindex = changeSet[0].getRowIndex();
            Object newVal = changeSet[0].getNewValue();
            if (newVal == null) {
                this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
            } else {
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        FormShowParameter formShowParameter = ((IFormView) e.getSource()).getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        IDataModel dataModel = this.getModel();
        String billStatus = (String) dataModel.getValue("billstatus");
        // The auto-save cycle starts only for bills in DISBEGIN or SAVE status that are opened in
        // EDIT status; a bill opened for viewing keeps the bar idle.
        if ((BillStatusEnum.DISBEGIN.getVal().equals(billStatus) || BillStatusEnum.SAVE.getVal().equals(billStatus))
                && OperationStatus.EDIT.equals(operationStatus)) {
            startSaveProgress();
        }
        // 单据为暂存或保存状态时，将评标日期设置为当前的日期和时间
        if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus) || BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            dataModel.setValue("bidevaluationdate", new Date());
        }

        // 不同评标方法展示字段
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        // DX hides the review advice tab and DL or DL_DX shows it; any other method leaves the tab
        // as the layout defines it.
        if (BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap"});// 标签：评审建议
        } else if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod) || BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconap"});// 标签：评审建议
        }
        // Selecting the first section here is what embeds the scoring form when the bill opens.
        clickFristRows();
    }

    /**
     * When at least one section exists, selects row 0 on both section grids and fires
     * entryRowClick(0) on each in code, which embeds the scoring form of the first section.
     * Callers in afterDoOperation clear the cached "sectionId" first; otherwise the same-section
     * check in entryRowClick would return early and the child form would not be reopened.
     */
    public void clickFristRows() {
        IDataModel dataModel = this.getModel();
        // 默认选中第一个标段
        int sectionRowCount = dataModel.getEntryRowCount("bidsection");
        if (sectionRowCount > 0) {
            EntryGrid sectionEntryGrid = this.getControl("bidsection");
            sectionEntryGrid.addRowClickListener(this);
            EntryGrid sectionEnRollGrid = this.getControl("bidsectionenroll");
            sectionEnRollGrid.addRowClickListener(this);
            sectionEntryGrid.selectRows(0,true);
            sectionEnRollGrid.selectRows(0,true);
            // 自动触发行单击事件，使右侧界面能显示正确的数据
            sectionEntryGrid.entryRowClick(0);
            sectionEnRollGrid.entryRowClick(0);
        }
    }

    /**
     * Resets the bar to 0 with a start text and starts polling; setting the start flag to "true"
     * and the counter to "0" makes onProgress count up from 6.
     */
    public void startSaveProgress() {
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.setPercent(0, ResManager.loadKDString("开始执行。", "OnlineBidEvalEdit_0", "scm-bid-formplugin"));
        progressBar.start();
        this.getPageCache().put(CACHEKEY_STARTPROPGRESS, "true");
        this.getPageCache().put(CACHEKEY_PROGRESS, "0");
    }

    /**
     * Only the cache flag changes; the next poll of onProgress reports 100 with a cancelled text
     * instead of counting toward a save.
     */
    public void stopSaveProgress() {
        this.getPageCache().put(CACHEKEY_STARTPROPGRESS, "false");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        IDataModel dataModel = this.getModel();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();

        // A section click swaps the embedded scoring form; clicks on the enrollment grid are
        // deliberately ignored below.
        if ("bidsection".equals(entryGrid.getKey())) {
            int rowIndex = evt.getRow();
            DynamicObject section = dataModel.getEntryRowEntity("bidsection", rowIndex);
            if (section != null) {
                Long sectionId = section.getLong("id");
                // "sectionId" in the page cache holds the section whose scoring form is currently
                // embedded, and "childPageId" holds that form's page id.
                String cacheSectionId = this.getPageCache().get("sectionId");
                if (cacheSectionId != null) {
                    // Clicking the section already shown returns at once, so the grids are not
                    // reselected and the child is not rebuilt.
                    if (cacheSectionId.equals(sectionId.toString())) {// 如果是同一个标段
                        return;
                    }
                    // Before leaving the previous section its score rows are saved as JSON under
                    // the old section id, and the child's hidden-field list under id +
                    // "falseVisableField", so edits survive switching. Any exception while reading
                    // the child aborts the switch and keeps the current form.
                    String childPageId = this.getPageCache().get("childPageId");
                    IFormView childFormView = this.getView().getView(childPageId);
                    try {
                        DynamicObjectCollection onlineBidEvalScoreColl = childFormView.getModel().getEntryEntity("onlinebidevalscore");
                        this.getPageCache().put(cacheSectionId, SerializationUtils.toJsonString(onlineBidEvalScoreColl));
                        this.getPageCache().put(cacheSectionId + "falseVisableField", childFormView.getPageCache().get("falseVisableField"));
                    } catch (Exception e) {
                        return;
                    }
                    // 关闭现在的子界面
                    childFormView.close();
                }
                // 将子界面放入当前界面的容器里面
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setParentFormId(this.getModel().getDataEntity().getPkValue().toString());
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.InContainer);
                openStyle.setTargetKey("onlinebidevalscoreap");
                formShowParameter.setOpenStyle(openStyle);
                formShowParameter.setFormId(getOpenFormId("onlinebidevalscore"));
                // The child needs the bill id, section id and name, score mode, evaluation type,
                // bid open id, the two auto-score flags and the bill status to build its grid.
                formShowParameter.setCustomParam("onlinebidevalId", dataModel.getValue("id"));
                formShowParameter.setCustomParam("sectionId", sectionId);
                formShowParameter.setCustomParam("scoreMode", dataModel.getValue("scoremode"));
                formShowParameter.setCustomParam("evaltype", dataModel.getValue("evaltype"));
                formShowParameter.setCustomParam("sectionName", section.getString("sectionname"));
                formShowParameter.setCustomParam("currBidOpenId", this.getModel().getValue("bidopenid"));
                formShowParameter.setCustomParam("iscaneditautoscore", this.getModel().getValue("iscaneditautoscore"));
                formShowParameter.setCustomParam("isscorecalculatedauto", this.getModel().getValue("isscorecalculatedauto"));
                formShowParameter.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
                // A section visited before gets its cached snapshot back as "cacheData" with its
                // hidden-field list; on the first visit neither parameter is set and the child
                // loads stored data.
                String cacheOnlineBidEvalScoreCollStr = this.getPageCache().get(sectionId.toString());
                String falseVisableField = this.getPageCache().get(sectionId + "falseVisableField");
                if (StringUtils.isNotEmpty(cacheOnlineBidEvalScoreCollStr)) {
                    formShowParameter.setCustomParam("cacheData", cacheOnlineBidEvalScoreCollStr);
                    formShowParameter.setCustomParam("falseVisableField", falseVisableField);
                }
                String billstatus = (String) dataModel.getValue("billstatus");
                // The child is editable only when the bill is in DISBEGIN or SAVE status and this
                // view is not in VIEW status; every other case opens it read-only.
                if (BillStatusEnum.DISBEGIN.getVal().equals(billstatus) || BillStatusEnum.SAVE.getVal().equals(billstatus)) {
                    if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                        formShowParameter.setStatus(OperationStatus.VIEW);// 查看状态
                    } else {
                        formShowParameter.setStatus(OperationStatus.EDIT);
                    }
                } else {
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
                // 传递关闭回调
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bid_onlinebidevalscore"));

                // 在当前的页面打开表单
                this.getView().showForm(formShowParameter);
                // The page id is known only after showForm, and it is stored so later calls can
                // reach the child through getView(childPageId).
                String pageId = formShowParameter.getPageId();
                this.getPageCache().put("childPageId", pageId);
                this.getPageCache().put("sectionId", sectionId.toString());
            }
            // Selecting the same index on both grids keeps the section grid and the enrollment
            // grid pointing at the same row; this runs even when no section entity was found.
            EntryGrid sectionEntityGrid = this.getControl("bidsection");
            sectionEntityGrid.selectRows(rowIndex,true);
            EntryGrid entryEntityGrid = this.getControl("bidsectionenroll");
            entryEntityGrid.selectRows(rowIndex,true);
        } else if ("bidsectionenroll".equals(entryGrid.getKey())) {
            // 标段报名分录点击不做处理
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 此处操作不需要表单数据版本校验
        formOperate.getOption().setVariableValue("bos_checkFormDataVersion", Boolean.FALSE.toString());
        String operateKey = formOperate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 当前界面元数据ID
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        String evalType = dataEntity.getString("evaltype");
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        String billno = bidProject.getString("billno");
        // The zip name for "download all" is built from the project bill number, for example
        // "<billno>" followed by the localized online-evaluation-attachment text.
        String fileName = String.format(ResManager.loadKDString("%s在线评标附件", "OnlineBidEvalEdit_16", "scm-bid-formplugin"), billno);
        if ("alldownfile".equals(operateKey)) {// 全部附件压缩下载
            // The download happens here, before the operation itself runs; afterDoOperation shows
            // the success message only if the operation result is a success.
            this.getView().download(BidFileHelper.downAllFile(fileName, dataEntity.getPkValue(), serviceAppId + "_onlinebideval", serviceAppId, evalType));
        }
        Object bidproject = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject").getPkValue();

        // Every operate key is checked against the project's unfinished re-return bid bills, and
        // any hit cancels the operation with a tip.
        boolean exsitBackBid = new ReBackBidUtil(getAppId()).checkEvalutionOp(operateKey, bidproject);
        if (exsitBackBid) {// 重新回标单存在未完成的单据不可进行操作
            this.getView().showTipNotification(ResManager.loadKDString("存在未完成的重新回标单，不允许操作。", "OnlineBidEvalEdit_8", "scm-bid-formplugin"));
            args.setCancel(true);
            return;
        }

        // Save and submit are also blocked while the project has unaudited supplier elimination
        // bills.
        if (StringUtils.equals(operateKey, "submit")||StringUtils.equals(operateKey, "save")) {
            boolean exsitInval = SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(this.getModel().getDataEntity().getDynamicObject("bidproject"), getAppId());
            if (exsitInval) {// 存在未处理的供应商淘汰单则不可进行保存/提交
                this.getView().showTipNotification(ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作。", "OnlineBidEvalEdit_20", "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        // 不同评标方法校验
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        switch (operateKey) {
            case "save": {// 保存
                // Only the DL and DL_DX methods score numerically; for them the current child is
                // snapshotted into the cache first so the range check sees the latest edits.
                if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)
                        || BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)) {
                    // 打分规则，点击保存/提交的时候后台需要校验评分
                    saveOnlineBidEvalScoreDataInCache();
                    boolean scoreRight = checkScope();
                    if (!scoreRight) {
                        args.setCancel(true);
                        getView().showErrorNotification(ResManager.loadKDString("存在超出范围的评分", "OnlineBidEvalEdit_15", "scm-bid-formplugin"));
                        return;
                    }
                }
                break;
            }
            case "submit": {// 提交时校验评分
                FormOperate operate = (FormOperate) args.getSource();
                RefObject<String> afterConfirm = new RefObject<>();
                // tryGetVariableValue finds "afterconfirm" only on the re-invoked submit from
                // confirmCallBack, so a confirmed submit skips the range and zero-score checks.
                // Methods other than DL and DL_DX never run them.
                if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm) && (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)
                        || BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod))) {
                    saveOnlineBidEvalScoreDataInCache();
                    boolean scoreRight = checkScope();
                    if (!scoreRight) {
                        args.setCancel(true);
                        getView().showErrorNotification(ResManager.loadKDString("存在超出范围的评分", "OnlineBidEvalEdit_15", "scm-bid-formplugin"));
                        return;
                    }
                    // A false result may mean a confirm dialog is open; this submit is cancelled
                    // and a Yes answer re-invokes submit.
                    boolean canSubmit = validateOnlineBidEvalScoreData();
                    if (!canSubmit) {
                        args.setCancel(true);
                    }
                }
                break;
            }
            // "dosript" opens the list price comparison page and lets the operation continue.
            case "dosript":// 清单价格对比
                toListPriceComparison();
                break;
            case "unaudit":// 撤销
                break;
            default:
                break;
        }


    }

    /**
     * 打分规则，点击保存/提交的时候后台需要校验评分
     */
    public boolean checkScope() {
        // 获取标段评分界面的数据缓存
        Map<Long, String> cacheOnlineBidEvalScoreData = getOnlineBidEvalScoreDataInCache();
        //判断是否在范围内
        boolean scoreRight = onlineBidEvalUtil.checkScopeOnlineBidEvalScoreData(cacheOnlineBidEvalScoreData, getAppId());
        // Only sections with a snapshot in the page cache are range-checked; a section whose form
        // was never opened on this page is not in the map.
        if (!scoreRight) {
            return false;
        }
        return true;
    }

    /**
     * Opens the comparison in a new main tab for the section under the focus row of the section
     * grid. It passes that row's source section id and name, the project id, the dark flag and the
     * evaluation type, and marks the caller as an online evaluation.
     */
    public void toListPriceComparison() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("listpricecomparison", this.getClass()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        EntryGrid sectionEntryGrid = this.getView().getControl("bidsection");
        AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
        int sectionEntryFocusRow = sectionEntryState.getFocusRow();
        Long opensrcsectionid = this.getModel().getEntryEntity("bidsection").get(sectionEntryFocusRow).getLong("opensrcsectionid");
        showParameter.setCustomParam("sectionid", opensrcsectionid);
        Object sectionName = this.getModel().getEntryEntity("bidsection").get(sectionEntryFocusRow).getString("sectionname");
        showParameter.setCustomParam("sectionname", sectionName);
        DynamicObject onlineEval = this.getModel().getDataEntity(true);
        DynamicObject bidProject = onlineEval.getDynamicObject("bidproject");
        showParameter.setCustomParam("bidproject", bidProject.getPkValue());
        String evalType = onlineEval.getString("evaltype");
        showParameter.setCustomParam("isOnlineEval", Boolean.TRUE);// 是否为在线评标单
        boolean isDark = onlineEval.getBoolean("isdark");
        showParameter.setCustomParam("isDark", isDark);// 此次评标是否为暗标
        showParameter.setCustomParam("evaltype", evalType);// 评标范围
        this.getView().showForm(showParameter);
    }

    public void saveOnlineBidEvalScoreDataInCache() {
        // 获取标段列表当前选择/保存前的标段
        EntryGrid sectionEntryGrid = this.getControl("bidsection");
        sectionEntryGrid.getEntryState().getFocusRow();
        int[] selectRows = sectionEntryGrid.getSelectRows();
        // The snapshot is stored under the first selected section row, so that selection must
        // match the section whose form is embedded; entryRowClick keeps them in step. Nothing is
        // cached when no row is selected.
        if (selectRows.length > 0) {
            int selectRowIndex = selectRows[0];
            DynamicObject section = this.getModel().getEntryRowEntity("bidsection", selectRowIndex);
            Long sectionId = section.getLong("id");
            String childPageId = this.getPageCache().get("childPageId");
            IFormView childFormView = this.getView().getView(childPageId);
            // The child's rows replace any earlier snapshot for this section, together with the
            // child's hidden-field list.
            if (childFormView.getModel().getEntryEntity("onlinebidevalscore") != null) {
                DynamicObjectCollection onlineBidEvalScoreColl = childFormView.getModel().getEntryEntity("onlinebidevalscore");
                // 放入缓存
                this.getPageCache().put(sectionId.toString(), SerializationUtils.toJsonString(onlineBidEvalScoreColl));
                // 放入隐藏字段缓存
                this.getPageCache().put(sectionId.toString() + "falseVisableField", childFormView.getPageCache().get("falseVisableField"));
            }
        }
        // After the snapshot, a bill status of "D" is changed to "A" in the model; any other
        // status is left alone. The value is read with toString, so billstatus must be set.
        Object billstatus = this.getModel().getValue("billstatus");
        if (billstatus.toString().equals("D")) {
            this.getModel().setValue("billstatus", "A");
        }
    }

    /**
     * 校验标段评分录入提交时的数据
     * 存在得分为0的记录时需二次确认，缓存中没有评分数据时提示供应商信息为空
     */
    public boolean validateOnlineBidEvalScoreData() {
        OnlineBidEvalScoreUtil onlineBidEvalScoreUtil = new OnlineBidEvalScoreUtil();
        String appId = getAppId();

        // 获取标段评分界面的数据缓存
        Map<Long, String> cacheOnlineBidEvalScoreData = getOnlineBidEvalScoreDataInCache();
        DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
        // The set starts with every section id; cached sections are removed as they are checked,
        // so what remains afterwards is the set of sections that must be checked from the
        // database.
        Set<Long> sectionIdSet = new HashSet<>(16);
        //取得标段列表
        for (int i = 0; i < sectionColl.size(); i++) {
            DynamicObject section = sectionColl.get(i);
            Long sectionId = section.getLong("id");
            sectionIdSet.add(sectionId);
        }
        // 用于判断是否有至少一条标段评分录入的信息在缓存里
        boolean isHasTen = false;
        for (Map.Entry<Long, String> cacheOnlineBidEvalScoreEntry : cacheOnlineBidEvalScoreData.entrySet()) {
            Long sectionId = cacheOnlineBidEvalScoreEntry.getKey();
            sectionIdSet.remove(sectionId);
            // The column keys come from the section's supplier columns; only keys starting with
            // "suppscore_" hold supplier scores and are checked.
            List<String> supplierColumnKeyList = onlineBidEvalScoreUtil.getOnlineBidEvalSupplierColumnKeys(null, sectionId, appId);//获取列标识
            String cacheOnlineBidEvalScoreCollStr = cacheOnlineBidEvalScoreData.get(sectionId);
            // The JSON snapshot becomes a list of maps, one per score row, keyed by field name, in
            // the same row order as the child grid.
            List<LinkedHashMap<String, Object>> onlineBidEvalScoreList = (List) SerializationUtils.fromJsonString(cacheOnlineBidEvalScoreCollStr, Object.class);
            // The three indexes mark the technical subtotal, commercial subtotal and grand total
            // rows. Rows before the grand total are checked except the two subtotals; the total
            // row and any later rows are not. For example, with technical 2, commercial 4 and
            // total 5, rows 0, 1 and 3 are checked.
            Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId, getAppId());
            int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore");
            int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore");
            int scoreIndex = totalRowIndexMap.get("totalscore");
            if (onlineBidEvalScoreList != null && onlineBidEvalScoreList.size() > 0) {
                // The flag turns true as soon as any cached section has at least one row.
                isHasTen = true;
                for (int i = 0; i < scoreIndex; i++) {
                    if (i == technicalTotalScoreIndex || i == commercialTotalScoreIndex) {
                        continue;
                    }
                    LinkedHashMap<String, Object> rowData = onlineBidEvalScoreList.get(i);
                    for (int j = 0; j < supplierColumnKeyList.size(); j++) {
                        final String columnKey = supplierColumnKeyList.get(j);
                        if (columnKey.startsWith("suppscore_")) {
                            BigDecimal suppScore = NumberUtil.toBigDecimal(rowData.get(columnKey));
                            // A missing score or one at or below zero counts as a zero score; the
                            // first one found shows the confirm dialog with callback id "submit"
                            // and stops the check.
                            if (suppScore == null || BigDecimal.ZERO.compareTo(suppScore) >= 0) {
                                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                                getView().showConfirm(ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "OnlineBidEvalEdit_2", "scm-bid-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // If no cached section has rows the submit fails with "supplier information is empty",
        // before sections without a snapshot are looked up in the database.
        if (isHasTen == false) {
            getView().showTipNotification(ResManager.loadKDString("供应商信息为空。", "OnlineBidEvalEdit_3", "scm-bid-formplugin"));
            return false;
        }

        //缓存中不存在的数据去数据库中查询
        if (sectionIdSet.size() > 0) {
            Iterator<Long> sIterator = sectionIdSet.iterator();
            while (sIterator.hasNext()) {
                Long sectionId = sIterator.next();
                final String scoreDetailSelectFields = "id,entryseq,score";
                DynamicObjectCollection onlineScoreDetailColl = onlineBidEvalService.listOnlineScoreDetailBySections(sectionId, scoreDetailSelectFields, getAppId());
                for (int i = 0; i < onlineScoreDetailColl.size(); i++) {
                    DynamicObject onlineScoreDetail = onlineScoreDetailColl.get(i);
                    BigDecimal suppScore = onlineScoreDetail.getBigDecimal("score");
                    if (suppScore == null || BigDecimal.ZERO.compareTo(suppScore) >= 0) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        getView().showConfirm(ResManager.loadKDString("存在得分为0的记录，请确认是否提交？", "OnlineBidEvalEdit_2", "scm-bid-formplugin"),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取页面缓存中所有标段的标段评分录入数据
     *
     * @return 标段ID与缓存评分数据的映射
     */
    public Map<Long, String> getOnlineBidEvalScoreDataInCache() {
        // Collects, for each section of the bill, the JSON snapshot cached under its id; sections
        // with no or empty snapshot are omitted. The map is a HashMap, so its iteration order is
        // not the section order.
        IPageCache pageCache = this.getPageCache();

        // 获取标段列表
        DynamicObjectCollection sectionColl = this.getModel().getEntryEntity("bidsection");
        Map<Long, String> cacheOnlineBidEvalScoreData = new HashMap<>();
        for (int i = 0; i < sectionColl.size(); i++) {
            DynamicObject section = sectionColl.get(i);
            Long sectionId = section.getLong("id");
            String cacheOnlineBidEvalScoreCollStr = pageCache.get(sectionId.toString());
            if (StringUtils.isNotEmpty(cacheOnlineBidEvalScoreCollStr)) {
                cacheOnlineBidEvalScoreData.put(sectionId, cacheOnlineBidEvalScoreCollStr);
            }
        }
        return cacheOnlineBidEvalScoreData;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the "submit" confirmation continues; submit is invoked again with
        // "afterconfirm" set so beforeDoOperation skips the score checks. Cancel leaves the bill
        // unsubmitted.
        if (StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();//操作选项
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("submit", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        if (operateKey.equals("alldownfile") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("下载全部附件成功", "OnlineBidEvalEdit_17", "scm-bid-formplugin"));
        }
        switch (operateKey) {
            case "save":
                // After save, every cached section snapshot is written to the database.
                saveOnlineBidEvalScoreData();
                break;
            // After submit the snapshots are written, the cached section is cleared so
            // clickFristRows reopens the first section, and the auto-save cycle is stopped.
            case "submit":
                saveOnlineBidEvalScoreData();
                this.getPageCache().put("sectionId", null);
                clickFristRows();
                stopSaveProgress();
                break;
            // Unsubmit makes the bill editable again, so the first section is reopened and the
            // auto-save cycle restarts.
            case "unsubmit":
                this.getPageCache().put("sectionId", null);
                clickFristRows();
                startSaveProgress();
                break;
            // Unaudit only reopens the first section; the auto-save state is not changed.
            case "unaudit":
                this.getPageCache().put("sectionId", null);
                clickFristRows();
                break;
            default:
                break;
        }
        // 打开提问澄清列表
        if (QUESTIONCLARIFYLIST.equals(operateKey)) {
            String bidopentype = bidProject.getString("bidopentype");
            String evaltype;
            // For a unified opening the project's document type serves as the evaluation type;
            // otherwise the bill's own evaluation type is used. The same value decides the dark
            // flag passed to the list.
            if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
                String doctype = bidProject.getString("doctype");
                evaltype = doctype;
            } else {
                evaltype = (String) this.getModel().getValue("evaltype");
            }
            ListShowParameter listShowParameter = questionClarifyUtil.getOnlineBidEvalQCList(this.getAppId(), bidProject.getPkValue(), evaltype);
            long bidOpenId = dataEntity.getLong("bidopenid");
            boolean isDark = BidDarkUtil.isDarkEvaluation(this.getAppId(), bidOpenId, evaltype);
            listShowParameter.setCustomParam("isDark", isDark);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 保存页面缓存中的在线评标评分信息
     */
    public void saveOnlineBidEvalScoreData() {
        // 获取页面缓存中所有标段的标段评分录入数据
        Map<Long, String> cacheOnlineBidEvalScoreData = getOnlineBidEvalScoreDataInCache();
        // 将缓存的标段评分信息保存到数据库中
        onlineBidEvalUtil.saveOnlineBidEvalScoreData(cacheOnlineBidEvalScoreData, getAppId());
    }

    /**
     * Only "onlinebidevalscore" is mapped, to "bid_onlinebidevalscore"; any other type gives null.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            //标段评分录入
            case "onlinebidevalscore":
                return "bid_onlinebidevalscore";
            default:
                return null;
        }
    }

    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        // An unset flag means the cycle never started on this page, so the bar shows 0 and "not
        // started" and the counter is not touched.
        String startProgress = this.getPageCache().get(CACHEKEY_STARTPROPGRESS);
        if (StringUtils.isBlank(startProgress)) {
            paramProgressEvent.setProgress(0);
            paramProgressEvent.setText(ResManager.loadKDString("未开始。", "OnlineBidEvalEdit_4", "scm-bid-formplugin"));
            return;
        }
        int progress = 0;
        String text = ResManager.loadKDString("进行中。", "OnlineBidEvalEdit_5", "scm-bid-formplugin");
        // After stopSaveProgress the bar shows 100 and "cancelled", and 100 is written as the
        // counter.
        if (startProgress.equals("false")) {// 手动关闭
            progress = 100;
            text = ResManager.loadKDString("已取消执行。", "OnlineBidEvalEdit_21", "scm-bid-formplugin");
        } else {
            String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
            if (StringUtils.isNotBlank(cacheProgress)) {
                progress = Integer.parseInt(cacheProgress);
            }
            // 进度满后自动保存并重新计数
            if (progress >= 90) {
                progress = 0;
                text = ResManager.loadKDString("未开始。", "OnlineBidEvalEdit_4", "scm-bid-formplugin");
                this.getView().invokeOperation("save");
            } else {
                progress = progress + 6;
            }
        }
        // The counter lives in the page cache so it carries over from one poll to the next.
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
        paramProgressEvent.setProgress(progress);
        paramProgressEvent.setText(text);
    }

    @Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);
        // Button visibility and the split panel are set first, then the enrollment entries are
        // generated, and only then are supplier fields hidden, because those fields belong to the
        // rows just built.
        setListPriceComparisonVisible();
        // 处理从表标段分录可见性
        handleViceSectionEntry();
        // 更新供应商信息
        updateSupplierEntry();
        // 设置供应商信息可见性
        setSupplierEntryVisible();
        //设置单据默认选中行
        EntryGrid sectionEnRollGrid = this.getControl("bidsectionenroll");
        // Row 0 of the enrollment grid is selected so the supplier entry shows the first section.
        sectionEnRollGrid.selectRows(0,true);
        // 重置数据改变标识
        this.getModel().setDataChanged(false);
        // 评标轮次为空时重新计算
        String listrounds = getView().getModel().getDataEntity(true).getString("listrounds");
        // The round label is computed only when listrounds is blank; evaltype and billstatus are
        // read with toString and must be set.
        if (StringUtils.isBlank(listrounds)) {
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            String evaltype = this.getModel().getValue("evaltype").toString();
            String billstatus = this.getModel().getValue("billstatus").toString();
            setRoundNumber(bidProject, evaltype, billstatus);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().getDataEntity(true).getString("billno");
        // A new bill gets a generated long id, as text, for its bill number.
        this.getModel().setValue("billno",ID.genLongId()+"");
    }

    /**
     * For a bill in status "XX", which the code marks as invalid, the stored label is kept.
     * Otherwise the round is one plus the number of "XX" bills for the same project and evaluation
     * type, written with Chinese numerals; two invalid bills give round 3. The value is set on the
     * data entity and the field view is refreshed.
     */
    public void setRoundNumber(DynamicObject project, String evaltype, String billstatus) {
        String format = "";
        if (StringUtils.equals(billstatus, "XX")) {//失效单据中的轮数
            format = this.getModel().getValue("listrounds").toString();
        } else {
            QFilter pFilter = new QFilter("bidproject", "=", project.getPkValue());
            QFilter eFilter = new QFilter("evaltype", "=", evaltype);
            QFilter sFilter = new QFilter("billstatus", "=", "XX");//失效状态
            DynamicObject[] ids = BusinessDataServiceHelper.load(getAppId() + "_onlinebideval", "id", new QFilter[]{pFilter, eFilter, sFilter});
            int rounds = 1;
            if (ids != null && ids.length > 0)
                rounds += ids.length;
            format = String.format(ResManager.loadKDString("第%s轮评标", "OnlineBidEvalEdit_9", "scm-bid-formplugin"), InvalidBillUtil.toChinese(rounds + ""));
        }
        getView().getModel().getDataEntity(true).set("listrounds", format);
        getView().updateView("listrounds");
    }

    //在线评标源单对应的开标单
    public DynamicObject getSourceBidOpen() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long bidOpenId = dataEntity.getLong("bidopenid");
        QFilter qFilter = null;
        // Without a stored bid open id the bill is matched by project among opened bid-open bills.
        // A unified opening filters on the business or multi open type from the project's document
        // type, adding no type filter for any other document type; otherwise the open type must
        // equal the evaluation type.
        if (bidOpenId == 0) {// bidopenid无值
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");// 评标项目
            String bidOpenSelectType = bidProject.getString("bidopentype");// 开标类型
            String evalType = dataEntity.getString("evaltype");// 评标范围
            String docType = bidProject.getString("doctype");
            qFilter = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal());// 是否已开标
            if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
                if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                    qFilter = qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));//商务开标
                } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                    qFilter = qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue()));//综合开标
                }
            } else {
                qFilter = qFilter.and(new QFilter("opentype", "=", evalType));//评标范围和评标单开标范围一致
            }
            qFilter = qFilter.and(new QFilter("bidproject", "=", bidProject.getPkValue()));// 同评标单保持一致
        } else {// bidopenId有值
            qFilter = new QFilter("id", "=", bidOpenId);
        }
        // queryOne fetches just one id, which is then loaded in full; null is returned when
        // nothing matches.
        ORM orm = ORM.create();
        DynamicObject obj = orm.queryOne(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[]{qFilter});
        if (obj != null) {
            return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));
        }
        return null;
    }

    /**
     * 处理从表标段分录可见性
     */
    public void handleViceSectionEntry() {
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject("bidproject");
        // 是否启用多标段项目评标
        boolean enableMultiSec = bidProject.getBoolean(ENABLE_MULTI_SECTION);
        SplitContainer splitContainer = this.getControl("sectionsplitcontainer1");
        if (splitContainer != null) {
            if (enableMultiSec) {
                // 1、启用“多标段项目评标”
                splitContainer.changeFlexStatus(SplitDirection.left, false);
            } else {
                // 2、不启用“多标段项目评标”：标段分录及其从表隐藏
                splitContainer.changeFlexStatus(SplitDirection.left, true);
            }
        }
    }

    /**
     * Builds the enrollment entries from the source bid open the first time only, saving the bill
     * right away, and rebuilds every row's product supplier details from the bid open on every
     * call. It expects getSourceBidOpen to find a bill, since its result is used directly.
     */
    public void updateSupplierEntry() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionEnRoll = dataEntity.getDynamicObjectCollection("bidsectionenroll");

        // 获取源单供应商信息
        DynamicObject bidOpen = getSourceBidOpen();
        DynamicObjectCollection bidSectionEntry = bidOpen.getDynamicObjectCollection("bidsection");

        String entityType = bidOpen.getString("entitytypeid");

        DynamicObject bid_bidDark = null;
        // The dark-name record is read from "bid_biddark" when the bid open entity is
        // "bid_bidopen" and from "rebm_biddark" otherwise.
        if ("bid_bidopen".equals(entityType))
            bid_bidDark = BusinessDataServiceHelper.loadSingle("bid_biddark", new QFilter[]{new QFilter("bidopen", "=", bidOpen.getPkValue())});
        else
            bid_bidDark = BusinessDataServiceHelper.loadSingle("rebm_biddark", new QFilter[]{new QFilter("bidopen", "=", bidOpen.getPkValue())});
        boolean onlineEvalDark = dataEntity.getBoolean("isdark");
        // 取明暗标名称
        HashMap<String, List<HashMap<Long, String>>> supplierDarkNameMap = new HashMap<String, List<HashMap<Long, String>>>();
        // Without a dark-name record the map stays empty, and a dark bill's suppliers keep their
        // dark-name field empty in the loop below.
        if (bid_bidDark != null)
            supplierDarkNameMap = BidDarkUtil.getSupplierDarkName(bid_bidDark, onlineEvalDark);


        // 产品供应商数据
        HashMap<String, DynamicObjectCollection> purDetailMap = new HashMap<String, DynamicObjectCollection>();
        // Product supplier details are keyed by the bid-open section id as a string; sections
        // without details are left out of the map.
        for (DynamicObject bidSection : bidSectionEntry) {
            // 存放产品供应商信息
            DynamicObjectCollection purDetails = bidSection.getDynamicObjectCollection("supplierdetail");
            if (!CollectionUtils.isEmpty(purDetails)) {
                purDetailMap.put(bidSection.getString("id"), purDetails);
            }
        }

        // Rows are generated only when the bill has no enrollment rows yet, which makes this a
        // one-time copy.
        if (CollectionUtils.isEmpty(bidSectionEnRoll) || bidSectionEnRoll.size() == 0) {
            // 对标段的序列排序
            Collections.sort(bidSectionEntry, new SortBySeq());
            for (int i = 0; i < bidSectionEntry.size(); i++) {
                DynamicObject bidSection = bidSectionEntry.get(i);
                DynamicObject bidSectionEn = bidSectionEnRoll.addNew();
                bidSectionEn.set("opensectionid", bidSection.getLong("id"));
                bidSectionEn.set("sectionname2", bidSection.get("sectionname"));

                DynamicObjectCollection tenderSupplierEntryCol = bidSectionEn.getDynamicObjectCollection("supplierentry");
                //供应商分录
                DynamicObjectCollection supplierEntry = bidSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntryRow : supplierEntry) {
                    boolean isTender = supplierEntryRow.getBoolean("supplier_istender");// 是否参与本次投标
                    boolean isInvalid = supplierEntryRow.getBoolean("supplier_isinvalid");// 是否淘汰
                    DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                    // Only suppliers that tendered, were not eliminated and have a supplier record
                    // are copied.
                    if (isTender && !isInvalid && supplier != null) {
                        DynamicObject tenderSupplierEntry = tenderSupplierEntryCol.addNew();
                        tenderSupplierEntry.set("detailid", supplierEntryRow.getString("id"));
                        tenderSupplierEntry.set("supplier", supplierEntryRow.getDynamicObject("supplier"));
                        if (onlineEvalDark) {
                            // Dark names are looked up by section name, then by supplier id. A
                            // section or supplier without an entry keeps the dark-name field empty.
                            List<HashMap<Long, String>> supplierList = supplierDarkNameMap.getOrDefault(bidSection.getString("sectionname"), Collections.emptyList());
                            for (HashMap<Long, String> supplierNameMap : supplierList) {
                                Long supplierId = (Long) supplierEntryRow.getDynamicObject("supplier").getPkValue();
                                if (supplierNameMap.containsKey(supplierId)) {
                                    String supplierDarkName = supplierNameMap.get(supplierId);
                                    tenderSupplierEntry.set("supplierdarkname_entry", supplierDarkName);
                                }
                            }
                        }
                        // Both review results start as "1" for every copied supplier.
                        tenderSupplierEntry.set("techevalresult", "1");
                        tenderSupplierEntry.set("bsevalresult", "1");

                        // 复制技术标文件
                        copySupplierEntryBdAttachment(tenderSupplierEntry, supplierEntryRow, "supplier_techattach");
                        // 复制商务标文件
                        copySupplierEntryBdAttachment(tenderSupplierEntry, supplierEntryRow, "supplier_comattach");
                        //按报价比例控制---保证金比例
                        tenderSupplierEntry.set("supplier_rate", supplierEntryRow.getBigDecimal("supplier_rate").multiply(new BigDecimal("100")));
                        //开标单报价信息同步到在线评标单
                        tenderSupplierEntry.set("supplier_tenderprice", supplierEntryRow.getBigDecimal("supplier_tenderprice"));
                        tenderSupplierEntry.set("supplier_taxrate", supplierEntryRow.getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                        tenderSupplierEntry.set("supplier_pricevat", supplierEntryRow.getBigDecimal("supplier_pricevat"));
                        tenderSupplierEntry.set("supplier_exceptvat", supplierEntryRow.getBigDecimal("supplier_exceptvat"));

                        // The product detail column shows a localized "view" label; cellClick
                        // opens the details when it is clicked.
                        tenderSupplierEntry.set("purdetail", ResManager.loadKDString("查看", "OnlineBidEvalEdit_7", "scm-bid-formplugin"));

                        tenderSupplierEntry.set("supplier_illustration", supplierEntryRow.getString("supplier_illustration"));
                        tenderSupplierEntry.set("isfrombackbid", supplierEntryRow.getBoolean("supplier_isfrombackbid"));
                    }
                }

            }
            // Saving right after generation persists the rows, so later loads skip this branch.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }

        // 更新产品供应商信息
        for (DynamicObject bidSectionEn : bidSectionEnRoll) {
            DynamicObjectCollection supplierDetail = purDetailMap.get(bidSectionEn.getString("opensectionid"));
            DynamicObjectCollection supplierDetailCol = bidSectionEn.getDynamicObjectCollection("supplierdetail");
            supplierDetailCol.clear();
            if (supplierDetail != null) {
                for (DynamicObject supplierDetailRow : supplierDetail) {
                    DynamicObject supplierDetailEntry = supplierDetailCol.addNew();
                    supplierDetailEntry.set("pursupplier", supplierDetailRow.getDynamicObject("pursupplier"));
                    supplierDetailEntry.set("purentrycontent", supplierDetailRow.getString("purentrycontent"));
                    supplierDetailEntry.set("purentryproject", supplierDetailRow.getDynamicObject("purentryproject"));

                    supplierDetailEntry.set("materialid", supplierDetailRow.getDynamicObject("materialid"));
                    supplierDetailEntry.set("baseunit", supplierDetailRow.getDynamicObject("baseunit"));
                    supplierDetailEntry.set("materialdes", supplierDetailRow.getString("materialdes"));

                    supplierDetailEntry.set("qty", supplierDetailRow.getBigDecimal("qty"));
                    supplierDetailEntry.set("inclutaxprice", supplierDetailRow.getBigDecimal("inclutaxprice"));
                    supplierDetailEntry.set("inclutaxamount", supplierDetailRow.getBigDecimal("inclutaxamount"));
                    supplierDetailEntry.set("bd_taxrate", supplierDetailRow.getDynamicObject("bd_taxrate"));
                    // Tax rate and cost rate are scaled by 100 in the same way as the supplier
                    // rate.
                    supplierDetailEntry.set("taxrate", supplierDetailRow.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                    supplierDetailEntry.set("taxamount", supplierDetailRow.getBigDecimal("taxamount"));
                    supplierDetailEntry.set("excepttaxamount", supplierDetailRow.getBigDecimal("excepttaxamount"));
                    supplierDetailEntry.set("costrate", supplierDetailRow.getBigDecimal("costrate").multiply(new BigDecimal("100")));

                    // The list number, list name and resource item exist only for the "rebm" app.
                    if (StringUtils.equals("rebm", getAppId())) {
                        supplierDetailEntry.set("listnumber", supplierDetailRow.get("listnumber"));
                        supplierDetailEntry.set("listname", supplierDetailRow.get("listname"));
                        supplierDetailEntry.set("resourceitem", supplierDetailRow.get("resourceitem"));
                    }
                }
            }
        }
        // 刷新标段分录&供应商分录界面
        this.getView().updateView("bidsectionenroll");
        // When the bid open has sections, the first enrollment row is made current so the supplier
        // entry is populated.
        if (bidSectionEntry.size() > 0) {
            IEntryOperate entryOperate = (IEntryOperate) this.getModel();
            entryOperate.setEntryCurrentRowIndex("bidsectionenroll", 0);
        }
    }

    /**
     * 复制供应商附件到在线评标单中
     *
     * @param tenderSupplierEntry
     * @param supplierEntryRow
     * @param fileField
     */
    public void copySupplierEntryBdAttachment(DynamicObject tenderSupplierEntry, DynamicObject supplierEntryRow, String fileField) {
        // The target is cleared first, so repeated calls do not duplicate attachments. Each source
        // attachment gets a copied file; if the copy returns null, the original attachment
        // reference is used.
        DynamicObjectCollection onlineAttachCol = tenderSupplierEntry.getDynamicObjectCollection(fileField);
        onlineAttachCol.clear();
        DynamicObjectCollection openAttachColl = supplierEntryRow.getDynamicObjectCollection(fileField);
        for (DynamicObject openAttach : openAttachColl) {
            DynamicObject newAttach = onlineAttachCol.addNew();
            DynamicObject newFile = BidFileHelper.copyBdAttachment(openAttach.getDynamicObject("fbasedataid"));
            if (newFile != null) {
                newAttach.set("fbasedataid", newFile);
            } else {
                newAttach.set("fbasedataid", openAttach.getDynamicObject("fbasedataid"));
            }
        }
    }


    /**
     * 设置供应商分录可见性
     */
    public void setSupplierEntryVisible() {
        // 隐藏多余字段
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Fields are only ever hidden here, never shown. Technical evaluation hides the commercial
        // columns; business evaluation hides the technical ones. For business and multi
        // evaluation, rate bidding hides the price columns and otherwise the rate column. DL also
        // hides both result columns, and the dark flag hides the real supplier or else the dark
        // name.
        String evalType = dataEntity.getString("evaltype");
        boolean isDark = dataEntity.getBoolean("isdark");
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {// 技术标
            this.getView().setVisible(Boolean.FALSE, new String[]{"bsevaladvice", "bsevalresult", "supplier_comfile",
                    "supplier_comattach", "supplier_rate", "supplier_tenderprice", "supplier_taxrate",
                    "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration", "float_scale"});
        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {// 商务标
            this.getView().setVisible(Boolean.FALSE, new String[]{"techevaladvice", "techevalresult", "supplier_techfile", "supplier_techattach"});
            boolean isRateBidding = bidProject.getBoolean("isratebidding");
            if (isRateBidding) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"techevaladvice", "techevalresult", "supplier_tenderprice", "supplier_taxrate",
                        "supplier_pricevat", "supplier_exceptvat", "float_scale"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_rate"});
            }
        } else if (StringUtils.equals(BidOpenTypeEnum.MULTI.getValue(), evalType)) {// 综合标
            boolean isRateBidding = bidProject.getBoolean("isratebidding");
            if (isRateBidding) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_tenderprice", "supplier_taxrate",
                        "supplier_pricevat", "supplier_exceptvat", "float_scale"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_rate"});
            }
        }
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)) {// 标签：供应商技术标/商务标评审结果
            this.getView().setVisible(Boolean.FALSE, new String[]{"techevalresult", "bsevalresult"});
        }
        if (isDark) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplier"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplierdarkname_entry"});
        }
    }

    /**
     * 根据评标范围、项目成员和评标专家信息，设置清单价格对比按钮的可见性
     */
    public void setListPriceComparisonVisible() {
        // The button starts hidden and stays hidden for technical evaluation. The first matching
        // rule shows it: a bid administrator; a project member who is a director or holds code
        // "07" or "14"; a leader holding one of those codes; or finally a commercial expert of the
        // bid open.
        this.getView().setVisible(Boolean.FALSE, new String[]{"lispricecomparison"});
        DynamicObject bideValuation = this.getModel().getDataEntity();
        String evalType = bideValuation.getString("evaltype");
        if (evalType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"lispricecomparison"});
            return;
        }

        long curUserId = UserServiceHelper.getCurrentUserId();
        RequestContext requestContext = RequestContext.get();
        String userName = requestContext.getUserName();
        DynamicObject bidProject = bideValuation.getDynamicObject("bidproject");
        Long bidProjectPk = (Long) bidProject.getPkValue();
        boolean flag = CommonUtil.isBidAdmin(getAppId(),RequestContext.get().getCurrUserId());
        if (flag) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"lispricecomparison"});
            return;
        }
        DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectPk, FormTypeConstants.getFormConstant("project", this.getClass()),
                "memberentity,user,respbusiness,isdirector,memberleaderentity,userleader,respbusinessleader");

        DynamicObjectCollection memberEntityColl = bidProjectColl.getDynamicObjectCollection("memberentity");
        for (int i = 0; i < memberEntityColl.size(); i++) {
            DynamicObject memberEntity = memberEntityColl.get(i);
            DynamicObject user = memberEntity.getDynamicObject("user");
            Long userPk = (Long) user.getPkValue();

            String respBussiness = memberEntity.getString("respbusiness");

            // Responsibility codes are stored as one comma-separated string, and each part is
            // compared exactly.
            String[] resupBussinessList = respBussiness.split(",");
            Boolean idDirector = memberEntity.getBoolean("isdirector");

            // Directors match regardless of their codes; all matches require the member's user to
            // be the current user.
            if (idDirector && userPk.compareTo(Long.valueOf(curUserId)) == 0) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"lispricecomparison"});
                return;
            }
            for (int j = 0; j < resupBussinessList.length; j++) {
                if ((resupBussinessList[j].equals("07") || resupBussinessList[j].equals("14")) && userPk.compareTo(Long.valueOf(curUserId)) == 0) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"lispricecomparison"});
                    return;
                }
            }
        }

        DynamicObjectCollection memberleaderentityColl = bidProjectColl.getDynamicObjectCollection("memberleaderentity");
        for (int i = 0; i < memberleaderentityColl.size(); i++) {
            DynamicObject memberleaderentity = memberleaderentityColl.get(i);
            DynamicObject user = memberleaderentity.getDynamicObject("userleader");
            Long userPk = (Long) user.getPkValue();

            String respbusinessleader = memberleaderentity.getString("respbusinessleader");
            String[] respbusinessleaderList = respbusinessleader.split(",");
            for (int j = 0; j < respbusinessleaderList.length; j++) {
                if ((respbusinessleaderList[j].equals("07") || respbusinessleaderList[j].equals("14")) && userPk.compareTo(Long.valueOf(curUserId)) == 0) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"lispricecomparison"});
                    return;
                }
            }
        }
        // The evaluator's expert record gives a linked user id, or 0 when no user is linked.
        DynamicObject billUserId = bideValuation.getDynamicObject("bidevaluator");
        DynamicObject userbidProficient = BusinessDataServiceHelper.loadSingle(billUserId.getPkValue(), FormTypeConstants.getFormConstant("proficient", this.getClass()), "proficientname,name");
        DynamicObject user = userbidProficient.getDynamicObject("proficientname");
        Long userId = Long.valueOf(0L);
        if (user != null) {
            userId = Long.valueOf(user.getLong("id"));
        }

        QFilter qFilter_openType = null;
        String bidOpenSelectType = bidProject.getString("bidopentype");
        // A unified opening looks for the multi-type bid open of the project; otherwise the open
        // type must equal the evaluation type.
        if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
            qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue());
        } else {
            qFilter_openType = new QFilter("opentype", "=", evalType);
        }
        DynamicObject open = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "opentype,bidopen_proficient,proficient,proficient_commercial", new QFilter[]{new QFilter("bidproject", "=", bidProjectPk), qFilter_openType});

        if (open == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"lispricecomparison"});
        } else {
            // Experts are checked in order, and the loop ends at the first missing record or at
            // the first match, which is by login name when the expert has no linked user and
            // otherwise by comparing the expert's user with the evaluator's user id.
            DynamicObjectCollection proFicientColl = open.getDynamicObjectCollection("bidopen_proficient");
            for (int i = 0; i < proFicientColl.size(); i++) {
                DynamicObject proFicient = proFicientColl.get(i);
                DynamicObject proficient = (DynamicObject) proFicient.get("proficient");
                long proficientPk = ((Long) proficient.getPkValue()).longValue();
                DynamicObject bidProficient = BusinessDataServiceHelper.loadSingle(Long.valueOf(proficientPk), FormTypeConstants.getFormConstant("proficient", this.getClass()), "proficientname,name");
                if (bidProficient == null) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"lispricecomparison"});
                    return;
                }
                DynamicObject prficientName = bidProficient.getDynamicObject("proficientname");
                String name = bidProficient.getString("name");
                if (prficientName == null) {
                    if (StringUtils.equals(name, userName)) {
                        Boolean idCommerical = proFicient.getBoolean("proficient_commercial");
                        if (idCommerical.booleanValue()) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"lispricecomparison"});
                        } else {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"lispricecomparison"});
                        }
                        return;
                    }
                    // A name that does not match hides the button and moves on to the next expert,
                    // so a later match can still show it.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"lispricecomparison"});
                } else {
                    Long prificientPk = (Long) prficientName.getPkValue();
                    if (prificientPk.compareTo(userId) == 0) {
                        Boolean idCommerical = proFicient.getBoolean("proficient_commercial");
                        if (idCommerical.booleanValue()) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"lispricecomparison"});
                        } else {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"lispricecomparison"});
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellEvent) {
        // Each file column maps to a typeName passed to the file form and a type used to look up
        // the file record; other columns leave both null.
        String itemName = cellEvent.getFieldKey();
        int rowCount = cellEvent.getRow();
        String typeName = null;
        String type = null;
        if ("supplier_techfile".equals(itemName)) {
            typeName = "techattachment";
            type = "techFile";
        } else if ("supplier_comfile".equals(itemName)) {
            typeName = "busattachment";
            type = "comFile";
        } else if ("supplier_tenfile".equals(itemName)) {
            typeName = "inviteattachment";
            type = "tenFile";
        } else if ("supplier_otherfile".equals(itemName)) {
            typeName = "otherattachment";
            type = "otherFile";
        }
        if ("supplier_techfile".equals(itemName) || "supplier_comfile".equals(itemName)
                || "supplier_tenfile".equals(itemName) || "supplier_otherfile".equals(itemName)) {
            String clickFieldName = itemName;
            Integer clickRow = rowCount;
            EntryGrid grid = (EntryGrid) this.getView().getControl("bidsection");
            IEntryOperate operate = grid.getModel();
            // The section comes from the current row of the enrollment grid, and the supplier from
            // the clicked row of that section's supplier entries.
            int sectionRow = operate.getEntryCurrentRowIndex("bidsectionenroll");
            DynamicObject sectionEntry = operate.getEntryRowEntity("bidsectionenroll", sectionRow);

            DynamicObject supplierEntry = operate.getEntryRowEntity("supplierentry", rowCount);
            Long sectionEntryId = this.getModel().getEntryEntity("bidsectionenroll").get(sectionRow).getLong("opensectionid");
            Long supplierEntryId = supplierEntry.getLong("supplier.id");
            String sectionName = sectionEntry.getString("sectionname2");
            Boolean isfrombackbid = (Boolean) supplierEntry.getBoolean("isfrombackbid");
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            String billStatus = this.getModel().getDataEntity(true).getString("billstatus");
            boolean isHistory = false;
            // 若是历史单据则屏蔽编辑权限 所以传状态
            if (BillStatusEnum.INVALIDXX.getVal().equals(billStatus)) {
                isHistory = true;
            }
            // Both branches find the bid-open section with the same name as the enrollment row,
            // using the first match, and look up the supplier's file record for it. Re-returned
            // bids open a bill form with project and section details, and others open the file
            // form with the bid open id; both are modal and read-only.
            if (isfrombackbid) {// 来源回标信息
                //从回标供应商附件中取值
                DynamicObject bidOpen = getSourceBidOpen();
                DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));

                DynamicObjectCollection bidSection = tempBidOpen.getDynamicObjectCollection("bidsection");
                Long openSectionEntryId = null;
                for (int i = 0; i < bidSection.size(); i++) {
                    if (bidSection.get(i).getString("sectionname").equals(sectionName)) {// 标段名称一致，确定是同一来源标段
                        openSectionEntryId = (Long) bidSection.get(i).getPkValue();
                        break;
                    }
                }
                DynamicObject file = bidSupplierFileService.getOneFileRecordByIds(supplierEntryId, openSectionEntryId, type, "id,status,sectionid");
                // No file record means nothing is opened.
                if (file == null) {
                    return;
                }
                BillShowParameter para = new BillShowParameter();
                String pkId = file.getString("id");
                para.setPkId(pkId);
                para.setCustomParam("bidProjectId", bidProject.getPkValue());
                para.setCustomParam("sectionId", sectionEntryId);
                para.setCustomParam("supplierId", supplierEntryId);
                para.setCustomParam("sectionName", sectionName);
                para.setCustomParam("isFromBackBid", isfrombackbid);
                para.setCustomParam("isHistory", isHistory);
                para.setCustomParam("clickRow", clickRow);
                para.setCustomParam("typeName", typeName);
                para.setCustomParam("bidpublishid", this.getModel().getValue("bidpublishid"));
                para.setCustomParam("clickFieldName", clickFieldName);
                para.setFormId(FormTypeConstants.getFormConstant("supplier_file", this.getClass()));
                OpenStyle openStyle = para.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                para.setStatus(OperationStatus.VIEW);
                this.getView().showForm(para);
            } else {
                //改取供应商附件
                DynamicObject bidOpen = getSourceBidOpen();
                DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), FormTypeConstants.getFormConstant("bidopen", this.getClass()));

                DynamicObjectCollection bidSection = tempBidOpen.getDynamicObjectCollection("bidsection");
                Long openSectionEntryId = null;
                for (int i = 0; i < bidSection.size(); i++) {
                    if (bidSection.get(i).getString("sectionname").equals(sectionName)) {// 标段名称一致，确定是同一来源标段
                        openSectionEntryId = (Long) bidSection.get(i).getPkValue();
                        break;
                    }
                }
                DynamicObject file = bidSupplierFileService.getOneFileRecordByIds(supplierEntryId, openSectionEntryId, type, "id,status,sectionid");
                if (file != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("formId", FormTypeConstants.getFormConstant("supplier_file", this.getClass()));
                    String pkId = file.getString("id");
                    map.put("pkId", pkId);
                    FormShowParameter para = FormShowParameter.createFormShowParameter(map);
                    para.setCustomParam("bidopenid", (Long) bidOpen.getPkValue());
                    para.setCustomParam("supplierId", supplierEntryId);
                    para.setCustomParam("type", typeName);
                    para.setCustomParam("isFromBackBid", isfrombackbid);
                    para.setCustomParam("isHistory", isHistory);
                    para.setCustomParam("clickFieldName", clickFieldName);
                    para.setCustomParam("clickRow", clickRow);
                    OpenStyle openStyle = para.getOpenStyle();
                    openStyle.setShowType(ShowType.Modal);
                    para.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(para);
                }
            }
        }
        // 查看产品供应商信息
        if ("purdetail".equals(itemName)) {
            DynamicObject bidopen = getSourceBidOpen();
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidopen.getDynamicObject("bidproject").getPkValue(), this.getAppId() + "_project");
            boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");
            boolean isratebidding = bidProject.getBoolean("isratebidding");
            int bidType = bidProject.getInt("bidtype");

            EntryGrid grid = (EntryGrid) cellEvent.getSource();
            IEntryOperate operate = grid.getModel();
            int row = cellEvent.getRow();
            DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            String supplierid = supplier.getString("id");

            EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsectionenroll");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsectionenroll");
            DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsectionenroll", sectionRow);
            String sectionId = sectionEntry.getString("id");
            String sectionName = sectionEntry.getString("sectionname2");
            DynamicObjectCollection purAllDetails = sectionEntry.getDynamicObjectCollection("supplierdetail");

            MainEntityType bidOpenType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bidopen", this.getClass()));
            EntityType supplierDetailType = bidOpenType.getAllEntities().get("supplierdetail");
            DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, sectionEntry);

            for (DynamicObject purDetail : purAllDetails) {
                DynamicObject pursupplierOb = purDetail.getDynamicObject("pursupplier");
                if (pursupplierOb != null && StringUtils.equals(supplierid, pursupplierOb.getString("id"))) {
                    purDetails.add(purDetail);
                }
            }

            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setStatus(OperationStatus.VIEW);
            para.setFormId(FormTypeConstants.getFormConstant("bidopen_purdetail", this.getClass()));
            para.setCustomParam("supplierid", supplierid);
            para.setCustomParam("sectionId", sectionId);
            para.setCustomParam("sectionName", sectionName);
            para.setCustomParam("isMaterialpur", isMaterialpur);
            para.setCustomParam("isratebidding", isratebidding);
            para.setCustomParam("bidType", bidType);
            para.setCustomParam("tendergrading", Boolean.TRUE);
            para.setCustomParam("purDetails", purDetails);
            para.setCustomParam("bidOpenId", bidopen.getLong("id"));
            para.setCustomParam("bidProject", bidProject.getPkValue());

            CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("bidopen_purdetail", this.getClass()));
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);

        }
        // 文件下载
        if ("operationcolumnap".equals(itemName)) {
            fileDownLoad(cellEvent);
        }

    }

    /**
     * Zips every attachment of the clicked supplier for the current section; the zip name uses the
     * dark name on dark bills and the real name otherwise.
     */
    public void fileDownLoad(CellClickEvent cellEvent) {

        EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsectionenroll");
        IEntryOperate sectionOperate = sectionGrid.getModel();
        int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsectionenroll");
        DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsectionenroll", sectionRow);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String sectionId = "";
        String sectionName = "";
        if (sectionEntry != null) {
            sectionId = sectionEntry.getString("id");
            sectionName = sectionEntry.getString("sectionname2");
        }
        boolean isDark = dataEntity.getBoolean("isdark");//是否暗标
        EntryGrid grid = (EntryGrid) cellEvent.getSource();
        IEntryOperate operate = grid.getModel();
        int row = cellEvent.getRow();
        DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
        String supplierId = "";
        String supplierName = "";
        if (supplierEntry != null) {
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            supplierId = supplier.getString("id");
            if (isDark) {
                supplierName = supplierEntry.getString("supplierdarkname_entry");
            } else
                supplierName = supplier.getString("name");
            // 标段或供应商为空时不下载
            if (sectionId.equals("") || supplierId.equals("")) return;
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            ArrayList<Long> attachmentIds = new ArrayList<>();
            DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
            Object bidprojectId = bidproject.getPkValue();
            String evalType = dataEntity.getString("evaltype");
            // getFileUrl fills attachmentIds for the supplier and evaluation type; an empty list
            // shows "no files" instead of downloading, and otherwise the message reports the file
            // count.
            BidFileHelper.getFileUrl(supplierEntry, evalType, attachmentIds, serviceAppId + "_onlinebideval", bidprojectId);
            String fielZipName = getFileZipName(bidprojectId, sectionName, supplierName, serviceAppId + "_onlinebideval", dataEntity.getPkValue(), serviceAppId);
            if (attachmentIds.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有可下载的文件。", "OnlineBidEvalEdit_18", "scm-bid-formplugin"));
            } else {
                this.getView().download(BidFileHelper.downloadByAttachmentIds(fielZipName, attachmentIds));
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s个文件下载成功。", "OnlineBidEvalEdit_19", "scm-bid-formplugin"), attachmentIds.size()));
            }
        }
    }

    /**
     * Delegates to the helper with the bill's form name and id, giving a name built from project,
     * section and supplier.
     */
    public String getFileZipName(Object bidprojectId, String sectionName, String supplierName, String formBillno, Object formId, String appid) {
        return BidFileHelper.getFileZipName(bidprojectId, sectionName, supplierName, formBillno, formId, appid);
    }

    /**
     * Double clicks are ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellEvent) {

    }

    /**
     * Orders section rows by ascending seq; it is used only to sort bid-open sections before
     * enrollment rows are generated.
     */
    static class SortBySeq implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            DynamicObject do1 = (DynamicObject) o1;
            DynamicObject do2 = (DynamicObject) o2;
            if (do1.getInt("seq") > do2.getInt("seq")) {
                return 1;
            } else {
                return -1;
            }
        }

    }
}
