/*
 * Drives the tender grading sub-form opened from a bid evaluation form. It builds the grid's
 * dynamic columns from the bid open bill and fills one row per qualifying supplier of the opened
 * section. It then writes a sorted ranking back into the parent's bidevalresult entries when the
 * evaluation method is DX, DL or DL_DX. Row values come in layers: bid open data, saved grading
 * detail, the parent page cache, online evaluation bills, then clarified clarification bills and
 * evaluator advice. Page-cache keys link later steps: cellClick stores the clicked row for
 * receiveLargerText, and clarification ids cached during creation redirect later file clicks and
 * downloads.
 */
package kd.scm.bid.formplugin.bill;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;
import kd.scm.bid.formplugin.bill.util.TenderGradingUtil;

/**
 * @Des:   投标分组表单插件
 */
public class BidTenderGradingEdit extends AbstractFormPlugin implements RowClickEventListener, CellClickListener, ClickListener {

    /**
     * Used only for getOnlineEvalResult, which returns a map keyed by result-key strings. The
     * online branches of setTechOrBusEvalResult and setTechEvalAndBusResultCollect read from that
     * map.
     */
    protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
    /**
     * Shared helper that builds the grid column metadata and registers matching dynamic properties
     * from bidOpenId and appId. Its static getEvalResultKey also builds the cache keys used in
     * propertyChanged and setTechOrBusEvalResult.
     */
    protected TenderGradingUtil tenderGradingUtil = new TenderGradingUtil();

    /**
     * 投标人文件服务
     */
    protected IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

    /**
     * Supplies the client with column definitions for the "tendergrading" grid, generated from the
     * bid open identified by the bidOpenId and appId custom params. The same key is used in
     * beforeBindData and registerListener, so all three must change together if the grid key
     * changes.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String appId = (String) formShowParameter.getCustomParam("appId");
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        EntryAp evalScoreEntryAp = tenderGradingUtil.createTenderGradingAp(bidOpenId, appId);
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "tendergrading");
        // Only the "columns" part of the generated control description is sent. The id entry tells
        // the client which existing control these columns belong to.
        mapEntry.put("columns", evalScoreEntryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Replaces the form's entity type with a clone that carries the dynamic properties. Row fields
     * that exist only for the generated columns can then be set on tendergrading rows during
     * afterCreateNewData.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Cloning keeps the cached original type untouched, so the extra properties exist only
            // on this form's copy.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A clone failure is rethrown as the platform's KDException, so the form fails to open
            // instead of running with the original type.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        // Uses the same two custom params as loadCustomControlMetas, so the registered properties
        // are derived from the same bid open as the column metadata.
        tenderGradingUtil.registerDynamicProps(newMainType, bidOpenId, appId);
        e.setNewEntityType(newMainType);
    }

    /**
     * Makes the server-side grid aware of the generated column controls, then applies locking and
     * visibility. Without adding these controls to entryGrid's items, later setVisible and
     * setEnable calls on dynamic column keys would not reach them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormView formView = (FormView) e.getSource();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String appId = (String) formShowParameter.getCustomParam("appId");
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        // The entry metadata is rebuilt here rather than reused from loadCustomControlMetas
        // because that event's result is not kept on the plugin.
        EntryAp evalScoreEntryAp = tenderGradingUtil.createTenderGradingAp(bidOpenId, appId);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("tendergrading");
        List<Control> fieldEdits = ((Container)evalScoreEntryAp.buildRuntimeControl()).getItems();
        Iterator fieldEditIterator = fieldEdits.iterator();
        // The outer loop body runs exactly once: the inner loop drains the iterator, then locking
        // and visibility run and the break ends the loop.
        while(true) {
            while(fieldEditIterator.hasNext()) {
                Control fieldEdit = (Control)fieldEditIterator.next();
                // For a container, every child gets the view before the container itself is
                // attached and added. Plain field controls get the view directly.
                if (fieldEdit instanceof Container) {
                    Container c = (Container)fieldEdit;
                    Iterator controlIterator = c.getItems().iterator();

                    while(controlIterator.hasNext()) {
                        Control control = (Control)controlIterator.next();
                        control.setView(this.getView());
                    }

                    fieldEdit.setView(this.getView());
                    entryGrid.getItems().add(c);
                } else {
                    fieldEdit.setView(this.getView());
                    entryGrid.getItems().add(fieldEdit);
                }
            }

            //回显时锁定投标人信息分录
            this.setSupplierEntryLock();
            this.setSupplierEntryVisible();
            break;
        }
    }

    /**
     * Runs after the data is bound. It turns the two result columns into pass/fail dropdowns,
     * clears the changed flag and reapplies column visibility.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //将技术评标结果、商务评标结果控件设置为下拉框。
        ComboEdit techEvalResult = (ComboEdit)this.getView().getControl("techevalresult");
        if (techEvalResult != null) {
            // Each call builds a fresh two-item list. The value "1" is the pass caption and "0"
            // the fail caption, which matches the "1" default in setTechOrBusEvalResult and how
            // the comparators read results.
            techEvalResult.setComboItems(getEvalResultComboItemList());
        }

        ComboEdit busEvalResult = (ComboEdit)this.getView().getControl("busevalresult");
        if (busEvalResult != null) {
            busEvalResult.setComboItems(getEvalResultComboItemList());
        }
        // Values written while filling the rows would otherwise leave the model flagged as changed
        // even though the user edited nothing.
        this.getModel().setDataChanged(false);
        this.setSupplierEntryVisible();
        getView().updateView("tenderGradAp");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("tendergrading");
        entryGrid.addCellClickListener(this);
    }

    /**
     * 获取评标标意见大文本框回传的实体值
     * @param closedCallBackEvent
     */

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "techevaladvice")) {
            this.receiveLargerText(closedCallBackEvent, "techevaladvice");
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "bsevaladvice")) {
            this.receiveLargerText(closedCallBackEvent, "bsevaladvice");
        }
    }

    /**
     * Stores text returned from the large-text editor in two places. The first is the parent's
     * saveadvice sub-entry of the section whose evalsectionname equals the sectionName param. The
     * second is the clicked row of this form's grid. A null return, such as closing the editor
     * without a value, leaves everything unchanged.
     */
    public void receiveLargerText(ClosedCallBackEvent args, String Key) {
        if (args.getReturnData() == null) {
            return;
        }
        String returnData = (String)args.getReturnData();
        DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection evalTenderSectionCol = parentDataEntity.getDynamicObjectCollection("evaltendersection");
        Object sectionName = this.getView().getFormShowParameter().getCustomParam("sectionName");

        //暂存标意见
        List<String> seqSet = new ArrayList();
        Iterator sectionIterator = evalTenderSectionCol.iterator();

        while(sectionIterator.hasNext()) {
            DynamicObject evalTenderSection = (DynamicObject)sectionIterator.next();
            Object evalsectionname = evalTenderSection.getString("evalsectionname");
            if (sectionName.equals(evalsectionname)) {
                DynamicObjectCollection saveadviceList = evalTenderSection.getDynamicObjectCollection("saveadvice");
                // The "row" entry is written by cellClick just before the editor opens. It is
                // therefore the grid row index of the cell that opened this editor, and
                // receiveLargerText depends on that call order.
                String CRO = getView().getPageCache().get("row");
                int clickRowCount = Integer.parseInt(CRO);
                seqSet.clear();
                Iterator saveadviceIterator = saveadviceList.iterator();

                DynamicObject saveadvice;
                while(saveadviceIterator.hasNext()) {
                    saveadvice = (DynamicObject)saveadviceIterator.next();
                    String seq = saveadvice.get("seq").toString();
                    seqSet.add(seq);
                }

                adviceBlock: {
                    // If a saveadvice row already carries this seq, it is updated in place.
                    // Otherwise a new one is added, so each grid row has at most one saved advice
                    // row per section after repeated edits.
                    if (seqSet.indexOf(String.valueOf(clickRowCount)) != -1) {
                        Iterator matchIterator = saveadviceList.iterator();
                        int seq;

                        // Advances until saveadvice is the row whose Integer seq equals the
                        // clicked row. If the iterator runs out, the labelled break leaves the
                        // block without writing anything.
                        do {
                            if (!matchIterator.hasNext()) {
                                break adviceBlock;
                            }

                            saveadvice = (DynamicObject)matchIterator.next();
                            seq = (Integer)saveadvice.get("seq");
                        } while(seq != clickRowCount);
                        //技术评标意见
                        if ("techevaladvice".equals(Key)) {
                            // The plain field and its _tag twin always receive the same text.
                            // insertTenderGradingRow reads both back when the form is next created
                            // offline.
                            saveadvice.set("savetechevaladvice", returnData);
                            saveadvice.set("savetechevaladvice_tag", returnData);
                        } else {
                            saveadvice.set("savebsevaladvice", returnData);
                            saveadvice.set("savebsevaladvice_tag", returnData);
                        }
                    } else {
                        // Worked example: clicking row 2 and saving "ok" adds a saveadvice row
                        // with seq 2 and savetechevaladvice "ok". On the next offline creation,
                        // seq "2" maps back to grid row 2.
                        DynamicObject dynamicObject = saveadviceList.addNew();
                        dynamicObject.set("seq", clickRowCount);
                        if ("techevaladvice".equals(Key)) {
                            dynamicObject.set("savetechevaladvice", returnData);
                            dynamicObject.set("savetechevaladvice_tag", returnData);
                        } else {
                            dynamicObject.set("savebsevaladvice", returnData);
                            dynamicObject.set("savebsevaladvice_tag", returnData);
                        }
                    }
                }

                DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                if (Key.equals("techevaladvice")) {
                    // The clicked row index is used directly as the position in tendergrading,
                    // which is the same row whose cell was clicked.
                    supplierEntryCol.get(clickRowCount).set("techevaladvice", returnData);
                    supplierEntryCol.get(clickRowCount).set("techevaladvice_tag", returnData);
                } else {
                    supplierEntryCol.get(clickRowCount).set("bsevaladvice", returnData);
                    supplierEntryCol.get(clickRowCount).set("bsevaladvice_tag", returnData);
                }
            }
        }

        // Refreshes this view and writes both models to their caches. Without this, the advice
        // written into the parent's entity would not be visible to the parent's next request.
        this.getView().updateView();
        this.getView().getModel().updateCache();
        this.getView().getParentView().getModel().updateCache();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.equals("techevalresult")) {
            ComboEdit techEvalResultEdit = new ComboEdit();
            techEvalResultEdit.setKey(key);
            techEvalResultEdit.setEntryKey("tendergrading");
            techEvalResultEdit.setView(this.getView());
            e.setControl(techEvalResultEdit);
        } else if (key.equals("busevalresult")) {
            ComboEdit techEvalResultEdit = new ComboEdit();
            techEvalResultEdit.setKey(key);
            techEvalResultEdit.setEntryKey("tendergrading");
            techEvalResultEdit.setView(this.getView());
            e.setControl(techEvalResultEdit);
        }

    }

    /**
     * Builds a new list on each call with captions loaded through ResManager. Value "1" is the
     * pass caption and "0" the fail caption.
     */
    public List<ComboItem> getEvalResultComboItemList() {
        List<ComboItem> comboItemList = new ArrayList();
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setValue("1");
        comboItem1.setCaption(new LocaleString(ResManager.loadKDString("合格", "BidTenderGradingEdit_0", "scm-bid-formplugin", new Object[0])));
        comboItemList.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setValue("0");
        comboItem2.setCaption(new LocaleString(ResManager.loadKDString("不合格", "BidTenderGradingEdit_1", "scm-bid-formplugin", new Object[0])));
        comboItemList.add(comboItem2);
        return comboItemList;
    }

    /**
     * 根据开标类型确定页面控件是否可见
     */
    public void setSupplierEntryVisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String evalType = (String)formShowParameter.getCustomParam("evalType");
        boolean isOnlineEval = (Boolean)formShowParameter.getCustomParam("isOnlineEval");
        boolean isRateBidding = (Boolean)formShowParameter.getCustomParam("isRateBidding");
        String evaluatedMethod = (String)formShowParameter.getCustomParam("evaluatedMethod");
        String appId = (String) formShowParameter.getCustomParam("appId");
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        // Dark evaluation shows the masked name column and hides the real one. Otherwise the
        // masked column is hidden instead.
        boolean darkEvaluation = BidDarkUtil.isDarkEvaluation(appId, bidOpenId, evalType);
        if (darkEvaluation) {
            this.getView().setVisible(false, new String[]{"suppliername"});
        } else {
            this.getView().setVisible(false, new String[]{"suppliername_dark"});
        }
        // Worked example: evalType BUSSINESS with isRateBidding true, evaluatedMethod DL and
        // offline evaluation. supplier_rate stays visible. The technical columns, the price
        // columns and all four result and collect columns end up hidden.
        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
            //当开标类型为技术标时，隐藏商务评标意见和结果列、报价、商务文件
            this.getView().setVisible(false, new String[]{"bsevaladvice", "busevalresult",
                    "busevalresultcollect", "supplier_comfile",
                    "supplier_rate", "supplier_tenderprice", "supplier_taxrate",
                    "supplier_pricevat", "supplier_exceptvat", "purdetail",
                    "supplier_illustration","float_scale"});

        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {
            //当开标类型为商务标时，隐藏技术文件、技术评标意见和结果列
            this.getView().setVisible(false, new String[]{"supplier_techfile",
                    "techevaladvice", "techevalresult", "techevalresultcollect"});
            //商务标中如果不是费率投标，隐藏相关费率列
            if (isRateBidding) {
                // For rate bidding the price-based columns give way to the rate column. The
                // technical advice and result keys are hidden again here as well.
                this.getView().setVisible(true, new String[]{"supplier_rate"});
                this.getView().setVisible(false,
                        new String[]{"techevaladvice", "techevalresult", "supplier_tenderprice",
                                "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat","float_scale"});
            } else {
                this.getView().setVisible(false, new String[]{"supplier_rate"});

            }

        } else if (StringUtils.equals(BidOpenTypeEnum.MULTI.getValue(), evalType)) {
            //多信封要根据是否费率投标来确定列显示或隐藏
            if (isRateBidding) {
                this.getView().setVisible(true, new String[]{"supplier_rate"});
                this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat"});
            } else {
                this.getView().setVisible(false, new String[]{"supplier_rate"});
            }
        }

        //评标方法为低价，隐藏技术评标结果和商务评标结果
        if (BidEvalMethodEnum.DL.getCode().equals(evaluatedMethod)) {
            // Placed after the evalType branches so it hides the result columns whatever the open
            // type.
            this.getView().setVisible(false, new String[]{"techevalresult", "techevalresultcollect", "busevalresult","busevalresultcollect"});
        }

        //如果不是线上评标，隐藏线上评标汇总结果
        if (!isOnlineEval) {
            // The collect columns hold online evaluation results, so they stay visible only when
            // evaluation is online.
            this.getView().setVisible(false, new String[]{"techevalresultcollect", "busevalresultcollect"});
        }
    }

    /**
     * 单据审核中、已审核、已提交时锁定评标结果列
     */
    public void setSupplierEntryLock() {
        // Reads the bill status from the parent form, not from this sub-form's own model.
        String billStatus = this.getView().getParentView().getModel().getDataEntity(true).getString("billstatus");
        // While the parent bill is auditing, audited or submitted, the two result cells of every
        // current row become read-only. Other columns keep their state.
        if (BillStatusEnum.AUDITING.getVal().equals(billStatus) || BillStatusEnum.AUDITED.getVal().equals(billStatus) || BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
            DynamicObjectCollection tenderGradingCol = this.getModel().getEntryEntity("tendergrading");
            for (int i = 0; i < tenderGradingCol.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"techevalresult", "busevalresult"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is examined.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        // Runs when the new value is null or differs from the old value.
        if (newVal == null || !newVal.equals(oldVal)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long openSectionId = (Long) formShowParameter.getCustomParam("openSectionId");
            String evalType = (String)formShowParameter.getCustomParam("evalType");
            String fieldKey = e.getProperty().getName();
            IPageCache parentPageCache = this.getView().getParentView().getPageCache();
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            if ("techevalresult".equals(fieldKey) || "busevalresult".equals(fieldKey)) {
                DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                // Every row is rewritten, not just the edited one. The cache therefore always
                // reflects the whole grid for this section.
                for (DynamicObject supplierEntry : supplierEntryCol) {
                    String supplierId = supplierEntry.getString("supplier");
                    String techEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_tech_", openSectionId, supplierId);
                    String bsEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_bus_", openSectionId, supplierId);
                    // Only the result kinds that belong to the open type are cached: both for
                    // MULTI, technical only for TECHNICAL, business only for BUSSINESS.
                    if (StringUtils.equals(evalType, BidOpenTypeEnum.MULTI.getValue())) {
                        parentPageCache.put(techEvalResultKey, supplierEntry.getString("techevalresult"));
                        parentPageCache.put(bsEvalResultKey, supplierEntry.getString("busevalresult"));
                    } else if (StringUtils.equals(evalType, BidOpenTypeEnum.TECHNICAL.getValue())) {
                        parentPageCache.put(techEvalResultKey, supplierEntry.getString("techevalresult"));
                    } else if (StringUtils.equals(evalType, BidOpenTypeEnum.BUSSINESS.getValue())) {
                        parentPageCache.put(bsEvalResultKey, supplierEntry.getString("busevalresult"));
                    }
                }
            }
        }
    }

    /**
     * 填充投标分组表
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are built when the form's data is first created, so each opening of the sub-form
        // rebuilds them from the sources rather than from saved grid data.
        super.afterCreateNewData(e);
        insertTenderGradingRow();

    }

    /**
     * 插入新行
     */
    public void insertTenderGradingRow () {
        getView().getPageCache();
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);

        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        boolean isOnlineEval = (Boolean) formShowParameter.getCustomParam("isOnlineEval");
        String appId = (String) formShowParameter.getCustomParam("appId");
        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
        Long bidEvaluationId = (Long) formShowParameter.getCustomParam("bidEvaluationId");
        Long openSectionId = (Long) formShowParameter.getCustomParam("openSectionId");
        boolean enableMultiSection = (Boolean) formShowParameter.getCustomParam("enableMultiSection");
        String sectionName = (String) formShowParameter.getCustomParam("sectionName");
        String evalType = (String) formShowParameter.getCustomParam("evalType");
        Long bidProject = (Long) formShowParameter.getCustomParam("bidProject");

        //先取出已保存的每个投标人在每个标段的技术评标结果和商务评标结果
        Map<String, String> tenderGradingDetailMap = new HashMap(16);
        // Loads saved grading detail for this evaluation across all sections and suppliers. Worked
        // example: section 10 and supplier 7 give keys "proficient_tech_10_7" and
        // "proficient_bus_10_7". This is the same format built per supplier further down.
        DynamicObject[] tenderGradingDetailLoadArray = BusinessDataServiceHelper.load(
                "bid_tendergradingdetail",
                "evaluationid,opensectionid,supplierid,techevalresult,busevalresult",
                new QFilter[]{new QFilter("evaluationid", "=", bidEvaluationId)});
        for (DynamicObject tenderGradingDetailLoad : tenderGradingDetailLoadArray) {
            String techEvalResultKey = "proficient_tech_" + tenderGradingDetailLoad.get("opensectionid") + "_" + tenderGradingDetailLoad.get("supplierid");
            String busEvalResultKey = "proficient_bus_" + tenderGradingDetailLoad.get("opensectionid") + "_" + tenderGradingDetailLoad.get("supplierid");
            tenderGradingDetailMap.put(techEvalResultKey, tenderGradingDetailLoad.getString("techevalresult"));
            tenderGradingDetailMap.put(busEvalResultKey, tenderGradingDetailLoad.getString("busevalresult"));
        }

        // If the bid open cannot be loaded, no rows, results, clarifications or advice are added.
        // The ranking step below still runs on whatever rows exist.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, appId + "_bidopen");
        if (bidOpen != null) {
            //暗标处理
            Table<String, Object, String> darkTable = null;
            // The dark name table is looked up by section name and supplier primary key. It is
            // loaded only when dark evaluation applies, which is also when setSupplierEntryVisible
            // shows the masked name column.
            if (BidDarkUtil.isDarkEvaluation(appId, bidOpenId, evalType)) {
                darkTable = BidDarkUtil.getEvaluationDark(appId, bidOpenId);
            }
            Map<String, Integer> fileCountMap = getBidOpenFileCount(bidOpen);
            DynamicObjectCollection bidOpenSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
            for (DynamicObject bidOpenSection : bidOpenSectionCol) {
                String currentSectionName = bidOpenSection.getString("sectionname");
                // Only the bid open section whose id equals openSectionId contributes rows. The
                // results and collect steps run once, for that section.
                if (openSectionId.equals(bidOpenSection.getLong("id"))) {
                    DynamicObjectCollection bidOpenSupplierEntry = bidOpenSection.getDynamicObjectCollection("supplierentry");
                    DynamicObjectCollection evalSupplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                    if (bidOpenSupplierEntry != null && bidOpenSupplierEntry.size() > 0) {
                        // k is the position in the bid open's supplier list and becomes the row's
                        // seq. Skipped suppliers therefore leave gaps in seq.
                        for (int k = 0; k < bidOpenSupplierEntry.size(); k++) {
                            DynamicObject openSupplierEntry = bidOpenSupplierEntry.get(k);
                            DynamicObject supplier = openSupplierEntry.getDynamicObject("supplier");
                            boolean supplierInvalid = openSupplierEntry.getBoolean("supplier_isinvalid");
                            // 是否投标
                            boolean isTender = openSupplierEntry.getBoolean("supplier_istender");
                            Boolean saveDbFlag = Boolean.FALSE;
                            String techKey = "proficient_tech_" + openSectionId + "_" + supplier.getString("id");
                            String bsKey = "proficient_bus_" + openSectionId + "_" + supplier.getString("id");
                            String techFileKey = String.format("%s_%s_%s", currentSectionName, supplier.getString("id"), "tech");
                            String comFileKey = String.format("%s_%s_%s", currentSectionName, supplier.getString("id"), "com");
                            //已保存过评标结果的投标人也要列出
                            if (!CollectionUtils.isEmpty(tenderGradingDetailMap) && (tenderGradingDetailMap.containsKey(techKey) || tenderGradingDetailMap.containsKey(bsKey))) {
                                saveDbFlag = Boolean.TRUE;

                            }
                            // Worked example: a supplier with isTender false but a saved technical
                            // result is included. One with isTender true, marked invalid and with
                            // nothing saved, is left out.
                            if ((isTender && !supplierInvalid) || saveDbFlag) {
                                DynamicObject evalSupplierEntry = evalSupplierEntryCol.addNew();
                                evalSupplierEntry.set("seq", k);
                                evalSupplierEntry.set("supplier", supplier.getPkValue());
                                evalSupplierEntry.set("bidopensectionid", openSectionId);
                                evalSupplierEntry.set("sectionname", sectionName);
                                if(darkTable != null){
                                    evalSupplierEntry.set("suppliername_dark",darkTable.get(sectionName, supplier.getPkValue()));
                                }
                                evalSupplierEntry.set("suppliername", supplier.get("name"));
                                //没有文件数时默认为0
                                Integer techFileCount = fileCountMap.get(techFileKey) != null ?
                                        fileCountMap.get(techFileKey) : 0;
                                Integer comFileCount = fileCountMap.get(comFileKey) != null ?
                                        fileCountMap.get(comFileKey) : 0;
                                evalSupplierEntry.set("supplier_techfile", techFileCount);
                                evalSupplierEntry.set("supplier_comfile", comFileCount);
                                // Rate and tax rate are scaled by 100. For example, 0.13 from the
                                // bid open is stored as 13 on the row.
                                evalSupplierEntry.set("supplier_rate", openSupplierEntry.getBigDecimal("supplier_rate").multiply(new BigDecimal("100")));
                                evalSupplierEntry.set("supplier_tenderprice",openSupplierEntry.getBigDecimal("supplier_tenderprice"));
                                evalSupplierEntry.set("supplier_taxrate",openSupplierEntry.getBigDecimal("supplier_taxrate").multiply(new BigDecimal("100")));
                                evalSupplierEntry.set("supplier_pricevat",openSupplierEntry.getBigDecimal("supplier_pricevat"));
                                evalSupplierEntry.set("supplier_exceptvat",openSupplierEntry.getBigDecimal("supplier_exceptvat"));
                                evalSupplierEntry.set("isfrombackbid", openSupplierEntry.getBoolean("supplier_isfrombackbid"));
                                evalSupplierEntry.set("supplier_illustration",openSupplierEntry.getString("supplier_illustration"));
                                // These two cells get localized link captions. Clicks on purdetail
                                // and gradeoperationcolumnap are handled in cellClick.
                                evalSupplierEntry.set("purdetail", ResManager.loadKDString("查看", "BidTenderGradingEdit_2", "scm-bid-formplugin", new Object[0]));
                                evalSupplierEntry.set("gradeoperationcolumnap", ResManager.loadKDString("下载","BidTenderGradingEdit_6", "scm-bid-formplugin", new Object[0]));
                            }

                        }
                    }

                    // Runs after all rows for the section exist, so each row gets its technical
                    // and business result. Per-evaluator collect values are added only for online
                    // evaluation.
                    this.setTechOrBusEvalResult(dataEntity, appId, evalType, bidOpenId, openSectionId, isOnlineEval, tenderGradingDetailMap);
                    if (isOnlineEval) {
                        this.setTechEvalAndBusResultCollect(dataEntity, appId, bidOpen, openSectionId);
                    }
                }
            }

            // 澄清问题需修正的分录
            Map<String, List<DynamicObject>> clarifyNewDataMap = getQuestionClarify(bidEvaluationId, appId, evalType);
            if (!CollectionUtils.isEmpty(clarifyNewDataMap)) {
                setClarifyNewDataToSupplierEntry(dataEntity, openSectionId, enableMultiSection, clarifyNewDataMap, appId);
            }

            // Online evaluation: loads every online evaluation bill with status C for the project
            // and open type. Each bill adds one line per row to the four advice fields.
            if (isOnlineEval) {
                DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(
                        appId + "_onlinebideval",
                        "bidevaluator,supplier.name,sectionname2,techevaladvice,bsevaladvice,techevaladvice_tag,bsevaladvice_tag",
                        new QFilter[]{new QFilter("bidProject", "=", bidProject), new QFilter("billstatus", "=", "C"), new QFilter("evaltype", "=", evalType)});
                for (DynamicObject object : dynamicObject) {
                    DynamicObjectCollection bidSectionColl = object.getDynamicObjectCollection("bidsectionenroll");
                    String bidevalautor=object.getDynamicObject("bidevaluator").getString("name");
                    HashMap<Long, String> techevaladviceSet = new HashMap<Long, String>();
                    HashMap<Long, String> techevaladviceSet_tag = new HashMap<Long, String>();
                    HashMap<Long, String> bsevaladviceSet = new HashMap<Long, String>();
                    HashMap<Long, String> bsevaladviceSet_tag = new HashMap<Long, String>();
                    String techevaladvice = "";
                    String techevaladvice_tag = "";
                    String bsevaladvice = "";
                    String bsevaladvice_tag = "";
                    DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                    // The section name is taken from the first row. Every row was given the same
                    // sectionName param above, so any row would do.
                    DynamicObject supplierEntry2 = supplierEntryCol.get(0);
                    String sectionname = supplierEntry2.getString("sectionname");

                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        String sectionname2 = bidSectionColl.get(i).getString("sectionname2");
                        DynamicObjectCollection supplierentryCollection = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
                        // Only the evaluator's section entry whose sectionname2 equals the grid's
                        // section contributes advice. Later entries for the same supplier
                        // overwrite earlier ones in the maps.
                        if (sectionname.equals(sectionname2)) {
                            Iterator supplierentryIterator = supplierentryCollection.iterator();

                            while (supplierentryIterator.hasNext()) {
                                DynamicObject supplierentry = (DynamicObject) supplierentryIterator.next();
                                Long supId = supplierentry.getLong("supplier.id");
                                techevaladvice = supplierentry.getString("techevaladvice");
                                techevaladvice_tag = supplierentry.getString("techevaladvice_tag");
                                bsevaladvice = supplierentry.getString("bsevaladvice");
                                bsevaladvice_tag = supplierentry.getString("bsevaladvice_tag");
                                techevaladviceSet.put(supId, techevaladvice);
                                techevaladviceSet_tag.put(supId, techevaladvice_tag);
                                bsevaladviceSet.put(supId, bsevaladvice);
                                bsevaladviceSet_tag.put(supId, bsevaladvice_tag);
                            }
                        }
                    }

                    // Each pass appends "evaluator:advice" plus a newline to every row. With
                    // evaluators A and B, a row's text grows by an "A:" line and then a "B:" line.
                    // cellClick strips one trailing newline before showing it.
                    for (int i = 0; i < supplierEntryCol.size(); i++) {
                        Long supplierId = supplierEntryCol.get(i).getLong("supplier");
                        supplierEntryCol.get(i).set("techevaladvice",supplierEntryCol.get(i).get("techevaladvice")+bidevalautor+":"+ techevaladviceSet.get(supplierId)+"\n");
                        supplierEntryCol.get(i).set("techevaladvice_tag", supplierEntryCol.get(i).get("techevaladvice_tag")+bidevalautor+":"+techevaladviceSet_tag.get(supplierId)+"\n");
                        supplierEntryCol.get(i).set("bsevaladvice", supplierEntryCol.get(i).get("bsevaladvice")+bidevalautor+":"+bsevaladviceSet.get(supplierId)+"\n");
                        supplierEntryCol.get(i).set("bsevaladvice_tag", supplierEntryCol.get(i).get("bsevaladvice_tag")+bidevalautor+":"+bsevaladviceSet_tag.get(supplierId)+"\n");
                    }
                }
            } else {
                // 取父页面评标标段中暂存的评标意见
                DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                DynamicObjectCollection evalTenderSectionCol = parentDataEntity.getDynamicObjectCollection("evaltendersection");
                List<String> techevaladviceSet = new ArrayList();
                Iterator sectionIterator = evalTenderSectionCol.iterator();

                while (sectionIterator.hasNext()) {
                    DynamicObject evalTenderSection = (DynamicObject) sectionIterator.next();
                    if (openSectionId.equals(evalTenderSection.getLong("opensectionid"))) {
                        DynamicObjectCollection saveadviceList = evalTenderSection.getDynamicObjectCollection("saveadvice");
                        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
                        techevaladviceSet.clear();
                        List<String> seqSet = new ArrayList();
                        List<String> techevaladviceSet_tag = new ArrayList();
                        List<String> bsevaladviceSet = new ArrayList();
                        List<String> bsevaladviceSet_tag = new ArrayList();
                        String techevaladvice = "";
                        String techevaladvice_tag = "";
                        String bsevaladvice = "";
                        String bsevaladvice_tag = "";
                        String seq = "";
                        int i = 0;

                        // Builds parallel lists in saveadvice order. Position j of each advice
                        // list belongs to seqSet's position j, so the row lookup below can use one
                        // indexOf.
                        for (Iterator saveadviceIterator = saveadviceList.iterator(); saveadviceIterator.hasNext(); ++i) {
                            DynamicObject svaeadvice = (DynamicObject) saveadviceIterator.next();
                            seq = svaeadvice.get("seq").toString();
                            techevaladvice = (String) svaeadvice.get("savetechevaladvice");
                            techevaladvice_tag = (String) svaeadvice.get("savetechevaladvice_tag");
                            bsevaladvice = (String) svaeadvice.get("savebsevaladvice");
                            bsevaladvice_tag = (String) svaeadvice.get("savebsevaladvice_tag");
                            seqSet.add(seq);
                            techevaladviceSet.add(techevaladvice);
                            techevaladviceSet_tag.add(techevaladvice_tag);
                            bsevaladviceSet.add(bsevaladvice);
                            bsevaladviceSet_tag.add(bsevaladvice_tag);
                        }

                        // Worked example: saveadvice seqs "0" and "2" with three rows. Rows 0 and
                        // 2 get their saved text, and row 1 gets empty strings for all four
                        // fields.
                        for (i = 0; i < supplierEntryCol.size(); ++i) {
                            int index = seqSet.indexOf(String.valueOf(i));
                            if (index != -1) {
                                supplierEntryCol.get(i).set("techevaladvice", techevaladviceSet.get(index));
                                supplierEntryCol.get(i).set("techevaladvice_tag", techevaladviceSet_tag.get(index));
                                supplierEntryCol.get(i).set("bsevaladvice", bsevaladviceSet.get(index));
                                supplierEntryCol.get(i).set("bsevaladvice_tag", bsevaladviceSet_tag.get(index));
                            } else {
                                supplierEntryCol.get(i).set("techevaladvice", "");
                                supplierEntryCol.get(i).set("techevaladvice_tag", "");
                                supplierEntryCol.get(i).set("bsevaladvice", "");
                                supplierEntryCol.get(i).set("bsevaladvice_tag", "");
                            }
                        }
                    }
                }
            }
        }
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = this.getView().getParentView().getModel();
        // Both values are read from the parent model and converted with toString, so the parent
        // must have evaluatedmethod and evaltype filled in.
        String evalMethod = parentModel.getValue("evaluatedmethod").toString();
        String evaltype = parentModel.getValue("evaltype").toString();
        DynamicObjectCollection tenderGradingCol = dataEntity.getDynamicObjectCollection("tendergrading");
        //专家评审方法中投标人信息
        Map<String, Map<String, Object>> mapSupplier = new HashMap<>();
        String bidopensectionid = "";
        //设置评标明细表信息
        for (DynamicObject tenderGradingInfo : tenderGradingCol) {
            String supplierId = tenderGradingInfo.getString("supplier");
            // Ends up holding the last row's section id. With no rows it stays empty, no parent
            // section matches, and the ranking changes nothing.
            bidopensectionid = tenderGradingInfo.getString("bidopensectionid");
            String techevalresult = tenderGradingInfo.getString("techevalresult");
            String busevalresult = tenderGradingInfo.getString("busevalresult");

            Map<String, Object> supplierMap = mapSupplier.get(supplierId);
            if (!CollectionUtils.isEmpty(supplierMap)) {
                supplierMap.put("technicalresult", techevalresult);
                supplierMap.put("commercialresult", busevalresult);
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("technicalresult",techevalresult);
            map.put("commercialresult",busevalresult);
            mapSupplier.put(supplierId, map);
        }

        //根据页面上数据进行排序
        DynamicObject bidEvaluation = parentModel.getDataEntity();
        boolean isBussiness = BidEvaluationUtil.getIsBussiness(evalMethod,evaltype,bidEvaluation);
        DynamicObject evaobject = parentModel.getDataEntity(true).getDynamicObject("evaluatedecideway");
        boolean isMulit=false;
        // For a non-DL method on a BUSSINESS page, isMulit is set when the project's doctype is
        // "MULTI". In that case the technical result already on the parent's result row is kept
        // instead of this form's value.
        if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode()) && evaltype.equals("BUSSINESS")){
            DynamicObject bidprojectInfo= bidEvaluation.getDynamicObject("bidproject");
            String doctype=bidprojectInfo.getString("doctype");
            if(doctype!=null && !doctype.equals("") && doctype.equals("MULTI")){
            isMulit=true;
            }
        }


        // Copies supplier, price, scores, candidate and remark from the parent's result rows of
        // this section into mapSupplier. Suppliers not present on this form are ignored.
        DynamicObjectCollection bidsectionenrollCol = parentModel.getDataEntity(true).getDynamicObjectCollection("bidsectionenroll");
        for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
            Long opensectid = bidSectionenroll_DO.getLong("opensectid");
            if (opensectid.toString().equals(bidopensectionid)) {
                DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                for (DynamicObject bidevalResult_DOCC : bidevalResult_DOC) {
                    String supplierId = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                    Map<String, Object> map = mapSupplier.get(supplierId);
                    if (!CollectionUtils.isEmpty(map)) {
                        map.put("supplier",bidevalResult_DOCC.get("supplier"));
                        map.put("suppliername",bidevalResult_DOCC.get("suppliername"));
                        map.put("suppliernumber",bidevalResult_DOCC.get("suppliernumber"));
                        map.put("tenderprice",bidevalResult_DOCC.get("tenderprice"));
                        map.put("technicalscore",bidevalResult_DOCC.get("technicalscore"));
                        map.put("commercialscore",bidevalResult_DOCC.get("commercialscore"));
                        map.put("comprehensivescore",bidevalResult_DOCC.get("score"));
                        if(isMulit){
                            map.put("technicalresult",bidevalResult_DOCC.get("technicalresult"));
                        }
                        map.put("candidate",bidevalResult_DOCC.get("candidate"));
                        map.put("remark",bidevalResult_DOCC.get("remark"));
                    }

                }
            }

        }
        // DX order: passing ("1") suppliers come before failing ones. Null or empty results count
        // as "0", and a null price counts as zero. When isBussiness is true, only the business
        // result decides pass or fail. Otherwise both results must be "1".
        if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode())) {
            List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
            Collections.sort(list,new Comparator<Map.Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                    Map<String, Object> map1 = o1.getValue();
                    Map<String, Object> map2 = o2.getValue();

                    BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                    BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");

                    String techevalresult1 = (String) map1.get("technicalresult");
                    String busevalresult1 = (String) map1.get("commercialresult");
                    String techevalresult2=  (String) map2.get("technicalresult");
                    String busevalresult2= (String) map2.get("commercialresult");

                    // The defaults let every comparison proceed without null checks. A supplier
                    // with no price therefore sorts as cheapest within its group.
                    if(tenderPrice1==null){
                        tenderPrice1 = BigDecimal.ZERO;
                    }
                    if(tenderPrice2==null){
                        tenderPrice2 = BigDecimal.ZERO;
                    }
                    if(techevalresult1==null || techevalresult1.equals("")){
                        techevalresult1 = "0";
                    }
                    if(techevalresult2==null || techevalresult2.equals("")){
                        techevalresult2 = "0";
                    }
                    if(busevalresult1==null || busevalresult1.equals("")){
                        busevalresult1 = "0";
                    }
                    if(busevalresult2==null || busevalresult2.equals("")){
                        busevalresult2 = "0";
                    }
                    // Worked example: A passes with price 100 and B fails with price 50, so A
                    // comes first. Two passing suppliers priced 80 and 100 sort 80 first.
                    if(isBussiness) {
                        if(busevalresult1.equals("0") && busevalresult2.equals("0")){
                            return tenderPrice1.compareTo(tenderPrice2);
                        } else if (busevalresult1.equals("0") && busevalresult2.equals("1")){
                            return 1;
                        } else if (busevalresult1.equals("1") && busevalresult2.equals("0")){
                            return -1;
                        } else if  (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                            return tenderPrice1.compareTo(tenderPrice2);
                        }
                    }else {
                        // In the non-business case, two suppliers that each fail at least one
                        // result compare equal. Their relative order is left to the stable sort,
                        // so they keep their map iteration order.
                        if((techevalresult1.equals("0")||busevalresult1.equals("0"))&& (techevalresult2.equals("0")||busevalresult2.equals("0"))){
                            return 0;
                        }else if((techevalresult1.equals("0")||busevalresult1.equals("0"))&& techevalresult2.equals("1")&&busevalresult2.equals("1")){
                            return 1;
                        } else if (techevalresult1.equals("1")&&busevalresult1.equals("1")&& (techevalresult2.equals("0")||busevalresult2.equals("0"))){
                            return -1;
                        }else if(techevalresult1.equals("1")&&busevalresult1.equals("1")&&techevalresult2.equals("1")&&busevalresult2.equals("1")){
                            return tenderPrice1.compareTo(tenderPrice2);
                        }
                    }

                    return 0;
                }
            });

            // Writes the sorted entries back into the parent's result rows for the section. When
            // the counts match, row i takes the i-th sorted entry. Otherwise each row looks up its
            // own supplier and keeps its position. In both cases ranking is i + 1.
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                if (opensectid.toString().equals(bidopensectionid)) {
                    DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                    for (int i = 0; i < bidevalResult_DOC.size(); i++) {
                        DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);
                        Map<String, Object> map = null;
                        //首先判断专家评审中的供应商是否相等
                        if(list.size()== bidevalResult_DOC.size()){
                            map = list.get(i).getValue();
                        }else{
                            String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                            Optional<Map<String, Object>> findFirst = list.stream().filter(l -> {
                                Map<String, Object> value = l.getValue();
                                DynamicObject supplier1 = (DynamicObject) value.get("supplier");
                                if (supplier1 == null) {
                                    return false;
                                } else {
                                    return StringUtils.equals(toString, supplier1.getPkValue().toString());
                                }
                            }).map(l -> {
                                return l.getValue();
                            }).findFirst();
                            if (findFirst.isPresent()) {
                                map = findFirst.get();
                            }
                            // With differing counts, a parent row whose supplier has no entry on
                            // this form is skipped and keeps its existing values.
                            if (map == null || map.size() == 0) {
                                continue;
                            }
                        }
                        bidevalResult_DOCC.set("supplier",map.get("supplier"));
                        bidevalResult_DOCC.set("suppliername",map.get("suppliername"));
                        bidevalResult_DOCC.set("suppliernumber",map.get("suppliernumber"));
                        bidevalResult_DOCC.set("technicalresult",map.get("technicalresult"));
                        bidevalResult_DOCC.set("commercialresult",map.get("commercialresult"));
                        bidevalResult_DOCC.set("tenderprice",map.get("tenderprice"));
                        bidevalResult_DOCC.set("technicalscore",map.get("technicalscore"));
                        bidevalResult_DOCC.set("commercialscore",map.get("commercialscore"));
                        bidevalResult_DOCC.set("score",map.get("comprehensivescore"));
                        bidevalResult_DOCC.set("ranking",i+1);
                        bidevalResult_DOCC.set("candidate",map.get("candidate"));
                        bidevalResult_DOCC.set("remark",map.get("remark"));
                    }
                }
            }

        }else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())){
            // DL order: if the decision way is either of the two fixed ids, suppliers sort by
            // ascending price only. Otherwise the higher comprehensive score comes first and ties
            // go to the lower price. Null scores and prices count as zero.
            List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());

            Collections.sort(list,new Comparator<Map.Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                    Map<String, Object> map1 = o1.getValue();
                    Map<String, Object> map2 = o2.getValue();

                    BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                    BigDecimal comprehensivescore2 =  (BigDecimal) map2.get("comprehensivescore");

                    BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                    BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");

                    if(tenderPrice1==null){
                        tenderPrice1 = BigDecimal.ZERO;
                    }
                    if(tenderPrice2==null){
                        tenderPrice2 = BigDecimal.ZERO;
                    }
                    if(comprehensivescore1==null){
                        comprehensivescore1 = BigDecimal.ZERO;
                    }
                    if(comprehensivescore2==null){
                        comprehensivescore2 = BigDecimal.ZERO;
                    }
                    if(evaobject!=null){
                        evaobject.getString("name");
                        Long typeId = evaobject.getLong("id");
                        if(typeId.equals(500440734785081344L)){//低价法
                            return tenderPrice1.compareTo(tenderPrice2);
                        } else if(typeId.equals(493255229064684544L)){//不平衡修改后的低价法
                            return tenderPrice1.compareTo(tenderPrice2);
                        }
                    }

                    // Worked example: scores 90 and 85 put 90 first. Two scores of 90 with prices
                    // 100 and 80 put 80 first.
                    if(comprehensivescore1.compareTo(comprehensivescore2)==0){
                        return tenderPrice1.compareTo(tenderPrice2);
                    }
                    return comprehensivescore2.compareTo(comprehensivescore1);
                }
            });
            // Same write-back as the DX branch. Here the supplier lookup falls back to null
            // through orElse, and null rows are skipped.
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                if (opensectid.toString().equals(bidopensectionid)) {
                    DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                    for (int i = 0; i < bidevalResult_DOC.size(); i++) {
                        DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);
                        Map<String, Object> map = null;
                        //首先判断专家评审中的供应商是否相等
                        if(list.size()== bidevalResult_DOC.size()){
                            map = list.get(i).getValue();
                        }else{
                            String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                            map = list.stream().filter(l -> {
                                Map<String, Object> value = l.getValue();
                                DynamicObject supplier1 = (DynamicObject) value.get("supplier");
                                if (supplier1 == null) {
                                    return false;
                                } else {
                                    return StringUtils.equals(toString, supplier1.getPkValue().toString());
                                }
                            }).map(l -> {
                                return l.getValue();
                            }).findFirst().orElse(null);
                            if (map == null || map.size() == 0) {
                                continue;
                            }
                        }
                        bidevalResult_DOCC.set("supplier",map.get("supplier"));
                        bidevalResult_DOCC.set("suppliername",map.get("suppliername"));
                        bidevalResult_DOCC.set("suppliernumber",map.get("suppliernumber"));
                        bidevalResult_DOCC.set("technicalresult",map.get("technicalresult"));
                        bidevalResult_DOCC.set("commercialresult",map.get("commercialresult"));
                        bidevalResult_DOCC.set("tenderprice",map.get("tenderprice"));
                        bidevalResult_DOCC.set("technicalscore",map.get("technicalscore"));
                        bidevalResult_DOCC.set("commercialscore",map.get("commercialscore"));
                        bidevalResult_DOCC.set("score",map.get("comprehensivescore"));
                        bidevalResult_DOCC.set("ranking",i+1);
                        bidevalResult_DOCC.set("candidate",map.get("candidate"));
                        bidevalResult_DOCC.set("remark",map.get("remark"));
                    }
                }
            }

        }else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL_DX.getCode())){
            // DL_DX combines both orders. Pass/fail grouping (business-only when isBussiness)
            // decides first, then suppliers within a group sort as in DL: price only for the two
            // fixed decision ways, otherwise score descending with price as the tie-break.
            List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
            Collections.sort(list,new Comparator<Map.Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2) {
                    Map<String, Object> map1 = o1.getValue();
                    Map<String, Object> map2 = o2.getValue();

                    BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                    BigDecimal comprehensivescore2 =  (BigDecimal) map2.get("comprehensivescore");

                    String techevalresult1 = (String) map1.get("technicalresult");
                    String busevalresult1 = (String) map1.get("commercialresult");
                    String techevalresult2=  (String) map2.get("technicalresult");
                    String busevalresult2= (String) map2.get("commercialresult");

                    BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderprice");
                    BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderprice");


                    if(tenderPrice1==null){
                        tenderPrice1 = BigDecimal.ZERO;
                    }
                    if(tenderPrice2==null){
                        tenderPrice2 = BigDecimal.ZERO;
                    }
                    if(comprehensivescore1==null){
                        comprehensivescore1 = BigDecimal.ZERO;
                    }
                    if(comprehensivescore2==null){
                        comprehensivescore2 = BigDecimal.ZERO;
                    }
                    if(techevalresult1==null || techevalresult1.equals("")){
                        techevalresult1 = "0";
                    }
                    if(techevalresult2==null || techevalresult2.equals("")){
                        techevalresult2 = "0";
                    }
                    if(busevalresult1==null || busevalresult1.equals("")){
                        busevalresult1 = "0";
                    }
                    if(busevalresult2==null || busevalresult2.equals("")){
                        busevalresult2 = "0";
                    }

                    // Worked example with isBussiness: A passes with score 88, B passes with score
                    // 92, C fails with score 99. The order is B, A, C, because failing sorts last
                    // whatever the score.
                    if(isBussiness) {
                        if(busevalresult1.equals("0") && busevalresult2.equals("0")){
                            if(evaobject!=null){
                                evaobject.getString("name");
                                Long typeId = evaobject.getLong("id");
                                if(typeId.equals(500440734785081344L)){//低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else if(typeId.equals(493255229064684544L)){//不平衡修改后的低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            if(comprehensivescore1.compareTo(comprehensivescore2)==0){
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        } else if (busevalresult1.equals("0") && busevalresult2.equals("1")){
                            return 1;
                        } else if (busevalresult1.equals("1") && busevalresult2.equals("0")){
                            return -1;
                        } else if  (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                            if(evaobject!=null){
                                evaobject.getString("name");
                                Long typeId = evaobject.getLong("id");
                                if(typeId.equals(500440734785081344L)){//低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else if(typeId.equals(493255229064684544L)){//不平衡修改后的低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            if(comprehensivescore1.compareTo(comprehensivescore2)==0){
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        }
                    }else {
                        // Unlike DX, two failing suppliers are still ordered by score or price, so
                        // the failed group also gets a meaningful ranking.
                        if((techevalresult1.equals("0")||busevalresult1.equals("0"))&& (techevalresult2.equals("0")||busevalresult2.equals("0"))){
                            if(evaobject!=null){
                                evaobject.getString("name");
                                Long typeId = evaobject.getLong("id");
                                if(typeId.equals(500440734785081344L)){//低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else if(typeId.equals(493255229064684544L)){//不平衡修改后的低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            if(comprehensivescore1.compareTo(comprehensivescore2)==0){
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        }else if((techevalresult1.equals("0")||busevalresult1.equals("0"))&& techevalresult2.equals("1") && busevalresult2.equals("1")){
                            return 1;
                        } else if (techevalresult1.equals("1")&&busevalresult1.equals("1")&& (techevalresult2.equals("0")||busevalresult2.equals("0"))){
                            return -1;
                        } else if(techevalresult1.equals("1")&&busevalresult1.equals("1")&&(techevalresult2.equals("1")||busevalresult2.equals("1"))){
                            if(evaobject!=null){
                                evaobject.getString("name");
                                Long typeId = evaobject.getLong("id");
                                if(typeId.equals(500440734785081344L)){//低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else if(typeId.equals(493255229064684544L)){//不平衡修改后的低价法
                                    return tenderPrice1.compareTo(tenderPrice2);
                                }
                            }
                            if(comprehensivescore1.compareTo(comprehensivescore2)==0){
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        }
                    }

                    return 0;
                }
            });
            // Same write-back as the other two methods. Ranking is again the row position plus
            // one.
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                Long opensectid = bidSectionenroll_DO.getLong("opensectid");
                if (opensectid.toString().equals(bidopensectionid)) {
                    DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                    for (int i = 0; i < bidevalResult_DOC.size(); i++) {
                        DynamicObject bidevalResult_DOCC = bidevalResult_DOC.get(i);
                        Map<String, Object> map = null;
                        //首先判断专家评审中的供应商是否相等
                        if(list.size()== bidevalResult_DOC.size()){
                            map = list.get(i).getValue();
                        }else{
                            String toString = bidevalResult_DOCC.getDynamicObject("supplier").getPkValue().toString();
                            map = list.stream().filter(l -> {
                                Map<String, Object> value = l.getValue();
                                DynamicObject supplier1 = (DynamicObject) value.get("supplier");
                                if (supplier1 == null) {
                                    return false;
                                } else {
                                    return StringUtils.equals(toString, supplier1.getPkValue().toString());
                                }
                            }).map(l -> {
                                return l.getValue();
                            }).findFirst().orElse(null);
                            if (map == null || map.size() == 0) {
                                continue;
                            }
                        }
                        bidevalResult_DOCC.set("supplier",map.get("supplier"));
                        bidevalResult_DOCC.set("suppliername",map.get("suppliername"));
                        bidevalResult_DOCC.set("suppliernumber",map.get("suppliernumber"));
                        bidevalResult_DOCC.set("technicalresult",map.get("technicalresult"));
                        bidevalResult_DOCC.set("commercialresult",map.get("commercialresult"));
                        bidevalResult_DOCC.set("tenderprice",map.get("tenderprice"));
                        bidevalResult_DOCC.set("technicalscore",map.get("technicalscore"));
                        bidevalResult_DOCC.set("commercialscore",map.get("commercialscore"));
                        bidevalResult_DOCC.set("score",map.get("comprehensivescore"));
                        bidevalResult_DOCC.set("ranking",i+1);
                        bidevalResult_DOCC.set("candidate",map.get("candidate"));
                        bidevalResult_DOCC.set("remark",map.get("remark"));
                    }
                }
            }
        }
        // bidevalresult was changed on the parent's entity inside this form's request. The parent
        // grid must be refreshed and this view's queued actions sent to the parent view for the
        // client to show the new ranking.
        parentView.updateView("bidevalresult");
        this.getView().sendFormAction(parentView);

    }

    /**
     * 获取开标单上的开标文件总数
     * @param tempBidOpen
     * @return
     */
    public Map<String,Integer> getBidOpenFileCount(DynamicObject tempBidOpen){
        // Counts attachments per supplier and section, keyed "<sectionname>_<supplierId>_tech" and
        // "_com". Worked example: section "Lot1", supplier 7 with three technical files gives
        // "Lot1_7_tech" mapped to 3. A supplier listed twice in one section keeps the later count.
        Map<String,Integer> fileCountMap = new HashMap<>();
        DynamicObjectCollection bidSectionCol = tempBidOpen.getDynamicObjectCollection("bidsection");
        for(DynamicObject bidSection : bidSectionCol){
            String currentSectionName = bidSection.getString("sectionname");
            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
            for(DynamicObject supplierEntry : supplierEntryCol){
                Long currentSupplierId = supplierEntry.getDynamicObject("supplier").getLong("id");
                String techKey = String.format("%s_%s_%s",currentSectionName,currentSupplierId,"tech");
                String comKey = String.format("%s_%s_%s",currentSectionName,currentSupplierId,"com");
                DynamicObjectCollection techAttachCol = supplierEntry.getDynamicObjectCollection("supplier_techattach");
                fileCountMap.put(techKey,techAttachCol.size());
                DynamicObjectCollection comAttachCol = supplierEntry.getDynamicObjectCollection("supplier_comattach");
                fileCountMap.put(comKey,comAttachCol.size());
            }
        }
        return fileCountMap;
    }


    /**
     * Fills per-evaluator result fields on this section's rows from online evaluation bills with
     * status C. The evaluator ids come from the bid open's proficient entries and are
     * de-duplicated by the set.
     */
    public void setTechEvalAndBusResultCollect(DynamicObject dataEntity, String appId, DynamicObject bidOpen, Long openSectionId){
        //获取线上评审结果
        Map<String, Object> onlineEvalResult = bidEvaluationService.getOnlineEvalResult(appId, new QFilter[]{new QFilter("bidopenid", "=", bidOpen.getPkValue()), new QFilter("bidsection.opensrcsectionid", "=", openSectionId), new QFilter("billstatus", "=", "C")});
        Set<String> evaluatorIdSet = new HashSet();
        DynamicObjectCollection proficientCol = bidOpen.getDynamicObjectCollection("bidopen_proficient");
        Iterator proficientIterator = proficientCol.iterator();

        while(proficientIterator.hasNext()) {
            DynamicObject proficientEntry = (DynamicObject)proficientIterator.next();
            DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
            if (proficient != null) {
                evaluatorIdSet.add(proficient.getString("id"));
            }
        }

        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
        Iterator supplierEntryIterator = supplierEntryCol.iterator();

        while(supplierEntryIterator.hasNext()) {
            DynamicObject supplierEntry = (DynamicObject)supplierEntryIterator.next();
            if (openSectionId.equals(supplierEntry.getLong("bidopensectionid"))) {
                String supplierId = supplierEntry.getString("supplier");
                Iterator evaluatorIterator = evaluatorIdSet.iterator();

                while(evaluatorIterator.hasNext()) {
                    String evaluatorId = (String)evaluatorIterator.next();
                    // Worked example: section 10, evaluator 5 and supplier 7 give the lookup key
                    // "proficient_tech_10_5_7". A found value is stored in the row field
                    // "proficient_tech_5". Missing values leave the field untouched.
                    String techKey = "proficient_tech_" + openSectionId + "_" + evaluatorId + "_" + supplierId;
                    Object techEvaluatorEvalResult = onlineEvalResult.get(techKey);
                    if (techEvaluatorEvalResult != null) {
                        supplierEntry.set("proficient_tech_" + evaluatorId, techEvaluatorEvalResult);
                    }

                    String bsKey = "proficient_bus_" + openSectionId + "_" + evaluatorId + "_" + supplierId;
                    Object bsEvaluatorEvalResult = onlineEvalResult.get(bsKey);
                    if (bsEvaluatorEvalResult != null) {
                        supplierEntry.set("proficient_bus_" + evaluatorId, bsEvaluatorEvalResult);
                    }
                }
            }
        }

    }

    /**
     * Resolves each row's results in order of precedence. The parent page cache written by
     * propertyChanged comes first, then saved grading detail, then, for online evaluation only,
     * online results. If all of these are empty the value defaults to "1", so an unevaluated
     * supplier starts as passing.
     */
    public void setTechOrBusEvalResult(DynamicObject dataEntity, String appId, String evalType, Long bidOpenId, Long openSectionId, boolean isOnlineEval, Map<String, String> tenderGradingDetailMap) {
        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
        Iterator supplierEntryIterator = supplierEntryCol.iterator();

        while(supplierEntryIterator.hasNext()) {
            DynamicObject supplierEntry = (DynamicObject)supplierEntryIterator.next();
            if (openSectionId.equals(supplierEntry.getLong("bidopensectionid"))) {
                String supplierId = supplierEntry.getString("supplier");
                // The cache belongs to the parent view, so values survive this sub-form being
                // closed and reopened.
                IPageCache parentPageCache = this.getView().getParentView().getPageCache();
                String techEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_tech_", openSectionId, supplierId);
                String bsEvalResultKey = TenderGradingUtil.getEvalResultKey("proficient_bus_", openSectionId, supplierId);
                String techEvalResult = parentPageCache.get(techEvalResultKey);
                //缓存中没有时，取已保存的评审结果
                if (StringUtils.isEmpty(techEvalResult) && !CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                    techEvalResult = tenderGradingDetailMap.get(techEvalResultKey);
                }

                String bsEvalResult = parentPageCache.get(bsEvalResultKey);
                if (StringUtils.isEmpty(bsEvalResult) && !CollectionUtils.isEmpty(tenderGradingDetailMap)) {
                    bsEvalResult = tenderGradingDetailMap.get(bsEvalResultKey);
                }

                // The online query runs once per row that still lacks a value, inside the row
                // loop, rather than once per call.
                if (isOnlineEval && (StringUtils.isEmpty(techEvalResult) || StringUtils.isEmpty(bsEvalResult))) {
                    Map<String, Object> onlineEvalResult = bidEvaluationService.getOnlineEvalResult(appId, new QFilter[]{new QFilter("bidopenid", "=", bidOpenId), new QFilter("bidsection.opensrcsectionid", "=", openSectionId), new QFilter("billstatus", "=", "C")});
                    if (StringUtils.isEmpty(techEvalResult) && !CollectionUtils.isEmpty(onlineEvalResult) && onlineEvalResult.get(techEvalResultKey) != null) {
                        techEvalResult = onlineEvalResult.get(techEvalResultKey).toString();
                    }
                    if (StringUtils.isEmpty(bsEvalResult) && onlineEvalResult.get(bsEvalResultKey) != null) {
                        bsEvalResult = onlineEvalResult.get(bsEvalResultKey).toString();
                    }
                }

                // Worked example: cache empty and saved detail "0" gives techEvalResult "0".
                // Nothing found anywhere gives "1".
                techEvalResult = StringUtils.isEmpty(techEvalResult) ? "1" : techEvalResult;
                bsEvalResult = StringUtils.isEmpty(bsEvalResult) ? "1" : bsEvalResult;
                // Only the fields for the open type are written. For TECHNICAL the business field
                // keeps its empty default, and for BUSSINESS the technical one does.
                if (StringUtils.equals(evalType, BidOpenTypeEnum.MULTI.getValue())) {
                    supplierEntry.set("techevalresult", techEvalResult);
                    supplierEntry.set("busevalresult", bsEvalResult);
                } else if (StringUtils.equals(evalType, BidOpenTypeEnum.TECHNICAL.getValue())) {
                    supplierEntry.set("techevalresult", techEvalResult);
                } else if (StringUtils.equals(evalType, BidOpenTypeEnum.BUSSINESS.getValue())) {
                    supplierEntry.set("busevalresult", bsEvalResult);
                }
            }
        }

    }

    /**
     * 设置质疑澄清修改的分录
     * @param dataEntity
     * @param openSectionId
     * @param enableMultiSection
     * @param clarifyNewDataMap
     * @param appId
     */
    public void setClarifyNewDataToSupplierEntry(DynamicObject dataEntity, Long openSectionId,
                                                  boolean enableMultiSection, Map<String, List<DynamicObject>> clarifyNewDataMap, String appId) {
        IPageCache pageCache = this.getView().getPageCache();
        DynamicObjectCollection supplierEntryCol = dataEntity.getDynamicObjectCollection("tendergrading");
        for (DynamicObject supplierEntry : supplierEntryCol) {
            String supplierId = supplierEntry.getString("supplier");
            String supplierName = supplierEntry.getString("suppliername");
            String sectionName = supplierEntry.getString("sectionname");
            // Worked example: supplier 7 named "S" in section "Lot1" gives key "7&&S&&Lot1".
            // Without multiple sections, a miss is retried as "7&&S&&".
            String key = supplierId + "&&" + supplierName + "&&" + sectionName;
            List<DynamicObject> clarifyNewDataList = clarifyNewDataMap.get(key);
            if (CollectionUtils.isEmpty(clarifyNewDataList)) {
                // With multiple sections enabled, a row with no exact match is simply left as
                // loaded from the bid open.
                if (enableMultiSection){
                    continue;
                }else{
                    //非多标段供应商有可能标段名为空，拼key的时候需要处理一下
                    clarifyNewDataList = clarifyNewDataMap.get(supplierId + "&&" + supplierName + "&&");
                    if(CollectionUtils.isEmpty(clarifyNewDataList)){
                        continue;
                    }
                }
            }
            String cacheKeySuffix = sectionName + "_" + supplierId;
            // 投标分组补充数据只处理相同标段名称、投标人名称时，最后一家投标人最后一轮技术标附件、商务标附件、报价等信息。
            for (DynamicObject clarifyNewData : clarifyNewDataList) {
                // Replaced by the full bill loaded by primary key, because the query in
                // getQuestionClarify selected only some fields.
                clarifyNewData = BusinessDataServiceHelper.loadSingle(clarifyNewData.getPkValue(), appId + "_questionclarify");
                String clarifyType = clarifyNewData.getString("clarifytype");
                // A TECHNICAL clarification changes only the technical file count. Every other
                // type also replaces the price fields and the parent's purchase list lines.
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifyType)) {
                    List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(clarifyNewData.getDynamicObjectType().getName(), clarifyNewData.getPkValue(), "techattachment");
                    //技术标
                    supplierEntry.set("supplier_techfile", techAttachments.size());
                    pageCache.put("technical_" + cacheKeySuffix, clarifyNewData.getString("id"));
                } else {
                    //商务标
                    List<Map<String, Object>> comAttachments = AttachmentServiceHelper.getAttachments(clarifyNewData.getDynamicObjectType().getName(), clarifyNewData.getPkValue(), "commercattachment");
                    // MULTI clarifications carry both attachment kinds. Both counts are updated
                    // and both cache keys point at the same bill id.
                    if(BidOpenTypeEnum.MULTI.getValue().equals(clarifyType)){
                        //多信封
                        List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(clarifyNewData.getDynamicObjectType().getName(), clarifyNewData.getPkValue(), "techattachment");
                        supplierEntry.set("supplier_comfile", comAttachments.size());
                        //技术标
                        supplierEntry.set("supplier_techfile", techAttachments.size());
                        pageCache.put("commercial_" + cacheKeySuffix, clarifyNewData.getString("id"));
                        pageCache.put("technical_" + cacheKeySuffix, clarifyNewData.getString("id"));
                    } else{
                        //投标类型为商务标
                        supplierEntry.set("supplier_comfile", comAttachments.size());
                        pageCache.put("commercial_" + cacheKeySuffix, clarifyNewData.getString("id"));
                    }
                    supplierEntry.set("supplier_tenderprice", clarifyNewData.getBigDecimal("tenderprice"));
                    // The row's tax rate comes from the bill's pricevat scaled by 100, and the
                    // row's pricevat comes from the bill's tax. These field pairs map across as
                    // written.
                    supplierEntry.set("supplier_taxrate", clarifyNewData.getBigDecimal("pricevat").multiply(new BigDecimal(100)));
                    supplierEntry.set("supplier_pricevat", clarifyNewData.get("tax"));
                    supplierEntry.set("supplier_exceptvat", clarifyNewData.getBigDecimal("notaxtenderprice"));
                    supplierEntry.set("supplier_rate", clarifyNewData.get("rate"));

                    // 用澄清后的采购清单更新父页面评标标段的采购清单
                    DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                    DynamicObjectCollection evalTenderSectionCol = parentDataEntity.getDynamicObjectCollection("evaltendersection");
                    for (DynamicObject evalTenderSection : evalTenderSectionCol) {
                        // Only the parent section with this openSectionId is touched. Its lines
                        // are matched to the clarification's section entry by section name.
                        if (!openSectionId.equals(evalTenderSection.getLong("opensectionid"))) {
                            continue;
                        }
                        DynamicObjectCollection supplierDetailList = evalTenderSection.getDynamicObjectCollection("supplierdetail");
                        DynamicObjectCollection clarifySupplierDetailCol = null;
                        DynamicObjectCollection clarifyBidSectionCol = clarifyNewData.getDynamicObjectCollection("bidsection");
                        for(DynamicObject clarifyBidSection : clarifyBidSectionCol){
                            String clarifySectionName = clarifyBidSection.getString("sectionname");
                            String evlaSectionName = evalTenderSection.getString("evalsectionname");
                            if(StringUtils.equals(clarifySectionName, evlaSectionName)) {
                                clarifySupplierDetailCol = clarifyBidSection.getDynamicObjectCollection("supplierdetail");
                                break;
                            }
                        }
                        if(clarifySupplierDetailCol != null) {
                            HashMap<String, DynamicObject> supplierDetailMap = new HashMap<String, DynamicObject>();
                            if(clarifySupplierDetailCol != null){
                                for(DynamicObject supplierDetail : clarifySupplierDetailCol){
                                    DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
                                    //添加物料
                                    DynamicObject biddingDetailMaterial = supplierDetail.getDynamicObject("materialid");
                                    if (supplier != null) {
                                        String purEntryContent = supplierDetail.getString("purentrycontent");
                                        // 采购清单采购工程为null  如果用它参与键值计算 会出现null值字符串
                                        if(StringUtils.isBlank(purEntryContent) || "null".equals(purEntryContent)){
                                            purEntryContent = "";
                                        }
                                        // Worked example: section "Lot1", supplier 7, blank
                                        // content, material 3, no project and description "bolt"
                                        // give "Lot17__3__bolt". The evaluation lines below are
                                        // keyed the same way, so equal lines find each other.
                                        String supplierDetailKey = sectionName + supplier.getString("id") + '_' + purEntryContent + '_' + ((biddingDetailMaterial == null) ? "" : biddingDetailMaterial.getPkValue()) + '_' + ((supplierDetail.getDynamicObject("purentryproject") == null) ? "" : supplierDetail.getDynamicObject("purentryproject").getString("id")) + '_' +  ((supplierDetail.getString("materialdes") == null) ? "" : supplierDetail.getString("materialdes"));
                                        supplierDetailMap.put(supplierDetailKey,supplierDetail);
                                    }
                                }
                                if(supplierDetailMap != null && !CollectionUtils.isEmpty(supplierDetailMap)){
                                    for(DynamicObject supplierDetail : supplierDetailList){
                                        DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
                                        //添加物料
                                        DynamicObject biddingDetailMaterial = supplierDetail.getDynamicObject("materialid");
                                        if(supplier != null){
                                            String purEntryContent = supplierDetail.getString("purentrycontent");
                                            if(StringUtils.isBlank(purEntryContent) || "null".equals(purEntryContent)){
                                                purEntryContent = "";
                                            }
                                            String supplierDetailKey = sectionName + supplier.getString("id") + '_' + purEntryContent + '_' +  ((biddingDetailMaterial == null) ? "" : biddingDetailMaterial.getPkValue()) + '_' + ((supplierDetail.getDynamicObject("purentryproject") == null) ? "" : supplierDetail.getDynamicObject("purentryproject").getString("id")) + '_' +  ((supplierDetail.getString("materialdes") == null) ? "" : supplierDetail.getString("materialdes"));
                                            // Only lines with an exact key match are updated.
                                            // Evaluation lines with no counterpart in the
                                            // clarification keep their values.
                                            DynamicObject clarifySupplierDetail = supplierDetailMap.get(supplierDetailKey);
                                            if(clarifySupplierDetail != null){
                                                this.updateSupplierDetail(clarifySupplierDetail, supplierDetail);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Queued actions for the parent must be sent explicitly, and both parent grids refreshed,
        // because the changes were made to the parent's entity from this form.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getParentView().updateView("supplierdetail");
        this.getView().getParentView().updateView("evaltendersection");
    }

    @Override
    public void cellClick(CellClickEvent arg) {
        String itemName = arg.getFieldKey();
        String typeName = null;
        String type = null;
        if ("supplier_techfile".equals(itemName)) {
            typeName = "techattachment";
            type = "techFile";
        } else if ("supplier_comfile".equals(itemName)) {
            typeName = "busattachment";
            type = "comFile";
        }
        IPageCache pageCache = this.getView().getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 判断是线上还是线下
        boolean isOnlineEval = (Boolean)formShowParameter.getCustomParam("isOnlineEval");
        String appId = (String) formShowParameter.getCustomParam("appId");
        int selectSectionRow = (Integer) formShowParameter.getCustomParam("selectSectionRow");
        IFormView parentView = this.getView().getParentView();
        String billStatus = parentView.getModel().getDataEntity(true).getString("billstatus");
        int clickRowCount = arg.getRow();

        // Recorded on every click, before any form opens. receiveLargerText reads it when the
        // advice editor returns.
        pageCache.put("row", clickRowCount + "");

        if (StringUtils.equals("techevaladvice", itemName)) {
            EntryGrid supplierEntryGrid = (EntryGrid) arg.getSource();
            IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
            DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity(supplierEntryGrid.getKey(), clickRowCount);
            String techevaladvice_tag = supplierEntry.getString("techevaladvice_tag");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_largertextedit");
            showParameter.setCustomParam("fieldKey", "techevaladvice");
            showParameter.setCaption(ResManager.loadKDString("技术标评标意见", "BidTenderGradingEdit_3", "scm-bid-formplugin", new Object[0]));
            // One trailing newline is dropped for display. For example, "A:ok\n" is shown as
            // "A:ok".
            showParameter.setCustomParam("largeTextValue", techevaladvice_tag.endsWith("\n") ? techevaladvice_tag.substring(0, techevaladvice_tag.length() - 1) : techevaladvice_tag);
            // 线上评标取值
            if (isOnlineEval) {
                // 原在线评标功能，招标人不可编辑
                showParameter.setCustomParam("lock", Boolean.TRUE);
            } else if (!BillStatusEnum.AUDITING.getVal().equals(billStatus) && !BillStatusEnum.AUDITED.getVal().equals(billStatus) && !BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                CloseCallBack callBack = new CloseCallBack(this, "techevaladvice");
                showParameter.setCloseCallBack(callBack);
            } else {
                showParameter.setCustomParam("lock", Boolean.TRUE);
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("bsevaladvice", itemName)) {
            EntryGrid supplierEntryGrid = (EntryGrid) arg.getSource();
            IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
            DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity(supplierEntryGrid.getKey(),  clickRowCount);
            String bsevaladvice_tag = supplierEntry.getString("bsevaladvice_tag");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_largertextedit");
            showParameter.setCustomParam("fieldKey", "bsevaladvice");
            showParameter.setCaption(ResManager.loadKDString("商务标评标意见", "BidTenderGradingEdit_4", "scm-bid-formplugin", new Object[0]));
            showParameter.setCustomParam("largeTextValue", bsevaladvice_tag.endsWith("\n") ? bsevaladvice_tag.substring(0, bsevaladvice_tag.length() - 1) : bsevaladvice_tag);
            // 线上评标
            if (isOnlineEval) {
                // 原在线评标功能，招标人不可编辑
                showParameter.setCustomParam("lock", Boolean.TRUE);
            } else if (!BillStatusEnum.AUDITING.getVal().equals(billStatus) && !BillStatusEnum.AUDITED.getVal().equals(billStatus) && !BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                CloseCallBack callBack = new CloseCallBack(this, "bsevaladvice");
                showParameter.setCloseCallBack(callBack);
            } else {
                showParameter.setCustomParam("lock", Boolean.TRUE);
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
        if ("supplier_techfile".equals(itemName) || "supplier_comfile".equals(itemName) ) {
            EntryGrid grid = (EntryGrid) parentView.getControl("evaltendersection");
            IEntryOperate operate = grid.getModel();
            DynamicObject sectionEntry = operate.getEntryRowEntity("evaltendersection", selectSectionRow);
            // The section comes from the parent's evaltendersection row at selectSectionRow, not
            // from this grid's row.
            Long sectionId = parentView.getModel().getEntryEntity("evaltendersection").get(selectSectionRow).getLong("opensectionid");
            EntryGrid supplierEntryGrid = (EntryGrid) arg.getSource();
            IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
            DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity(supplierEntryGrid.getKey(), clickRowCount);
            Long supplierId = supplierEntry.getLong("supplier");
            String sectionName = sectionEntry.getString("evalsectionname");
            DynamicObject bidProject = parentView.getModel().getDataEntity(true).getDynamicObject("bidproject");
            boolean isHistory = false;
            // Files of an INVALIDXX bill are opened as history.
            if (BillStatusEnum.INVALIDXX.getVal().equals(billStatus)) {
                isHistory = true;
            }
            // 优先判断是否存在质疑澄清，然后再去判断是否存在质疑澄清补充
            boolean fromClarifyFlag = false;
            String cacheKey = "";
            String attachKey = "";
            if ("supplier_techfile".equals(itemName)) {
                cacheKey = "technical_" + sectionName + "_" + supplierId;
                attachKey = "techattachment";
            } else if ("supplier_comfile".equals(itemName)) {
                cacheKey = "commercial_" + sectionName + "_" + supplierId;
                attachKey = "commercattachment";
            }
            // A clarification id cached by setClarifyNewDataToSupplierEntry means the supplier's
            // files were replaced. The clarification's attachments are shown instead of the bid
            // open's.
            String clarifyNewDataId = pageCache.get(cacheKey);
            if (!StringUtils.isEmpty(clarifyNewDataId)) {
                fromClarifyFlag = true;
            }
            // 无质疑澄清时打开开标附件，否则跳转到质疑澄清修改后的附件界面
            if (!fromClarifyFlag) {
                Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
                DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId,
                        FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id,bidsection,sectionname");
                DynamicObjectCollection bidSection = tempBidOpen.getDynamicObjectCollection("bidsection");
                Long openSectionId = null;
                // Finds the bid open section id by comparing section names. If none matches,
                // openSectionId stays null and is still passed on.
                for (int i = 0; i < bidSection.size(); i++) {
                    if (bidSection.get(i).getString("sectionname").equals(sectionName)) {
                        openSectionId = (Long) bidSection.get(i).getPkValue();
                        break;
                    }
                }
                Map<String, Object> map = new HashMap<>();
                map.put("formId", appId + "_supplier_file");
                FormShowParameter para = FormShowParameter.createFormShowParameter(map);
                para.setCustomParam("bidopenid",bidOpenId);
                para.setCustomParam("bidProjectId", bidProject.getPkValue());
                para.setCustomParam("sectionId", sectionId);
                para.setCustomParam("openSectionId", openSectionId);
                para.setCustomParam("sectionName", sectionName);
                para.setCustomParam("supplierId", supplierId);
                para.setCustomParam("typeName", typeName);
                para.setCustomParam("bidpublishid", parentView.getModel().getValue("bidpublishid"));
                para.setCustomParam("type", typeName);
                para.setCustomParam("isFromBackBid", Boolean.FALSE);
                para.setCustomParam("isHistory", isHistory);
                // 用于区分附件弹窗来源
                para.setCustomParam("tendergrading", Boolean.TRUE);
                para.setCustomParam("clickFieldName", itemName);
                //定位到开标明细中具体的哪一行
                para.setCustomParam("clickRow", clickRowCount);
                OpenStyle openStyle = para.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                para.setStatus(OperationStatus.VIEW);
                this.getView().showForm(para);
            } else {
                // Opens the supplier file form in view mode with the clarification bill id and the
                // attachment field to read.
                BillShowParameter para = new BillShowParameter();
                para.setCustomParam("formId", appId + "_questionclarify");
                // 质疑澄清修改单据id
                para.setCustomParam("clarifyNewDataId", clarifyNewDataId);
                para.setCustomParam("tendergrading", Boolean.TRUE);
                para.setCustomParam("fromClarifyFlag", Boolean.TRUE);
                para.setCustomParam("attachKey", attachKey);
                para.setFormId(FormTypeConstants.getFormConstant("supplier_file", this.getClass()));
                OpenStyle openStyle = para.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                para.setStatus(OperationStatus.VIEW);
                this.getView().showForm(para);
            }
        }

        if ("purdetail".equals(itemName)) {
            Long bidProjectId = (Long) formShowParameter.getCustomParam("bidProject");
            Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
            boolean isMaterialPur = (Boolean) formShowParameter.getCustomParam("isMaterialPur"); // 是否采购物料
            boolean isRateBidding = (Boolean) formShowParameter.getCustomParam("isRateBidding"); // 是否费率投标
            int bidType = (Integer) formShowParameter.getCustomParam("bidtype");
            EntryGrid grid = (EntryGrid) arg.getSource();
            IEntryOperate operate = grid.getModel();
            DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), clickRowCount);
            String supplierId = supplierEntry.getString("supplier");
            EntryGrid sectionGrid = (EntryGrid) this.getView().getParentView().getControl("evaltendersection");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("evaltendersection", selectSectionRow);
            String sectionId = sectionEntry.getString("opensectionid");
            String sectionName = sectionEntry.getString("evalsectionname");
            DynamicObjectCollection purAllDetails = sectionEntry.getDynamicObjectCollection("supplierdetail");
            // 筛选出当前供应商的采购清单
            MainEntityType bidEvaluationType = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()));
            EntityType supplierDetailType =  bidEvaluationType.getAllEntities().get("supplierdetail");
            DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, sectionEntry);
            // Keeps only purchase lines whose supplier equals the clicked row's supplier. Lines
            // without a supplier are dropped. The new collection uses the bid evaluation's
            // supplierdetail type with the section row as parent.
            for (DynamicObject purDetail : purAllDetails) {
                DynamicObject purSupplierOb = purDetail.getDynamicObject("pursupplier");
                if (purSupplierOb != null && StringUtils.equals(supplierId, purSupplierOb.getString("id"))) {
                    purDetails.add(purDetail);
                }
            }

            // Opens in a new main tab in view mode and passes the filtered lines through custom
            // params. Its close callback is not handled in closedCallBack.
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setStatus(OperationStatus.VIEW);
            para.setFormId(appId + "_bidopen_purdetail");
            para.setCustomParam("supplierid", supplierId);
            para.setCustomParam("sectionId", sectionId);
            para.setCustomParam("sectionName", sectionName);
            para.setCustomParam("isMaterialpur", isMaterialPur);
            para.setCustomParam("isratebidding", isRateBidding);
            para.setCustomParam("bidType", bidType);
            para.setCustomParam("tendergrading", Boolean.TRUE);
            para.setCustomParam("purDetails", purDetails);
            para.setCustomParam("bidProject", bidProjectId);
            para.setCustomParam("bidOpenId", bidOpenId);
            CloseCallBack callBack = new CloseCallBack(this, appId + "_bidopen_purdetail");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }

        if ("gradeoperationcolumnap".equals(itemName)) {
            fileDownLoad(arg);
        }
    }


    /**
     * 文件下载
     *
     * @param arg
     */
    public void fileDownLoad(CellClickEvent arg) {

        IPageCache pageCache = this.getView().getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        int selectSectionRow = (Integer) formShowParameter.getCustomParam("selectSectionRow");
        IFormView parentView = this.getView().getParentView();
        int clickRowCount = arg.getRow();

        EntryGrid grid = (EntryGrid) parentView.getControl("evaltendersection");
        IEntryOperate operate = grid.getModel();
        DynamicObject sectionEntry = operate.getEntryRowEntity("evaltendersection", selectSectionRow);
        EntryGrid supplierEntryGrid = (EntryGrid) arg.getSource();
        IEntryOperate supplierEntryOperate = supplierEntryGrid.getModel();
        DynamicObject supplierEntry = supplierEntryOperate.getEntryRowEntity(supplierEntryGrid.getKey(), clickRowCount);
        Long supplierId = supplierEntry.getLong("supplier");
        String sectionName = sectionEntry.getString("evalsectionname");

        // 优先判断是否存在质疑澄清，然后再去判断是否存在质疑澄清补充
        boolean fromClarifyFlag = false;
        String tecCacheKey = "technical_" + sectionName + "_" + supplierId;
        String comCacheKey = "commercial_" + sectionName + "_" + supplierId;
        String tecClarifyNewDataId = pageCache.get(tecCacheKey);
        String comClarifyNewDataId = pageCache.get(comCacheKey);
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
        //开标类型
        String evalType = parentDataEntity.getString("evaltype");
        if (!StringUtils.isEmpty(tecClarifyNewDataId)|| !StringUtils.isEmpty(comClarifyNewDataId)) {
            fromClarifyFlag = true;
        }
        // 获取项目id
        DynamicObject bidProject = parentDataEntity.getDynamicObject("bidproject");
        Object bidprojectId = bidProject.getPkValue();

        // 供应商名称
        String supplierName = supplierEntry.getString("suppliername");
        String supplierNameDark = supplierEntry.getString("suppliername_dark");
        // With dark evaluation, the masked name goes into the zip name instead of the real
        // supplier name.
        if (StringUtils.isNotEmpty(supplierNameDark)) {
            supplierName = supplierNameDark;
        }

        Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");

        // 查询质疑澄清补充内容
        if (fromClarifyFlag) {
            // 文件列表
            List<String> urlList = new ArrayList();
            String formId = serviceAppId + "_questionclarify";
            // Fills urlList with file paths. The download then uses URLs here, while the bid open
            // path below downloads by attachment ids.
            this.getQuestionClaritfyFile(evalType, formId, urlList, tecClarifyNewDataId, comClarifyNewDataId, supplierId, sectionName);

            String fielZipName = this.getFileZipName(bidprojectId, sectionName, supplierName,serviceAppId+"_bidevaluation",parentDataEntity.getPkValue(),serviceAppId);

            if (urlList.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有可下载的文件。", "BidTenderGradingEdit_7", "scm-bid-formplugin", new Object[0]));
            } else {
                this.getView().download(BidFileHelper.downloadByAttachmentUrls(fielZipName, urlList.toArray(new String[0])));
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s个文件下载成功。", "BidTenderGradingEdit_8", "scm-bid-formplugin", new Object[0]), urlList.size()));
            }
            BizLog.log(ResManager.loadKDString("评标附件下载----来源质疑澄清----", "BidTenderGradingEdit_9", "scm-bid-formplugin", new Object[0])
                    + ResManager.loadKDString("评标ID：", "BidTenderGradingEdit_10", "scm-bid-formplugin", new Object[0]) + parentDataEntity.getPkValue()
                    + ResManager.loadKDString("下载人：", "BidTenderGradingEdit_11", "scm-bid-formplugin", new Object[0]) + RequestContext.get().getUserId()
                    + ResManager.loadKDString("附件数量： ", "BidTenderGradingEdit_12", "scm-bid-formplugin", new Object[0]) + urlList.size() +
                  "tecClarifyNewDataId:"+tecClarifyNewDataId+"comClarifyNewDataId"+comClarifyNewDataId);
        } else {
            ArrayList<Long> attachmentIds = new ArrayList<>();
            this.getOpenFile(bidOpenId, serviceAppId, supplierId, sectionName, evalType, attachmentIds);

            String fielZipName = this.getFileZipName(bidprojectId, sectionName, supplierName,serviceAppId+"_bidevaluation",parentDataEntity.getPkValue(),serviceAppId);
            if (attachmentIds.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有可下载的文件。", "BidTenderGradingEdit_7", "scm-bid-formplugin", new Object[0]));
            } else {
                this.getView().download(BidFileHelper.downloadByAttachmentIds(fielZipName, attachmentIds));
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s个文件下载成功。", "BidTenderGradingEdit_8", "scm-bid-formplugin", new Object[0]), attachmentIds.size()));
            }
            BizLog.log(ResManager.loadKDString("评标附件下载----开标----", "BidTenderGradingEdit_13", "scm-bid-formplugin", new Object[0])
                    + ResManager.loadKDString("评标ID：", "BidTenderGradingEdit_10", "scm-bid-formplugin", new Object[0]) + parentDataEntity.getPkValue()
                    + ResManager.loadKDString("下载人：", "BidTenderGradingEdit_11", "scm-bid-formplugin", new Object[0]) + RequestContext.get().getUserId()
                    + ResManager.loadKDString("附件数量： ", "BidTenderGradingEdit_12", "scm-bid-formplugin", new Object[0]) + attachmentIds.size());
        }
    }

    /**
     * 获取质疑澄清的文件
     * getQuestionClaritfyFile
     */
    public void getQuestionClaritfyFile(String evalType, String formId, List<String> urlList, String tecClarifyNewDataId,
                                        String comClarifyNewDataId, Long supplierId, String sectionName) {
        // For each file kind, the clarification's attachments are used if its id is present,
        // otherwise the bid open's. Worked example: MULTI with only a commercial clarification id
        // gives bid open technical files plus clarification commercial files. Any other open type
        // adds nothing.
        if ("TECHNICAL".equals(evalType)) {
            // 附件id
            ArrayList<Long> attachmentIds = new ArrayList<>();
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
            if (tecClarifyNewDataId != null) {
                List<Map<String, Object>> techattachment = AttachmentServiceHelper.getAttachments(formId, tecClarifyNewDataId, "techattachment");
                for (Map<String, Object> map : techattachment) {
                    Long attPkId = (Long)map.get("attPkId");
                    attachmentIds.add(attPkId);
                }
                // Clarification attachments are resolved through bos_attachment, while bid open
                // attachments go through bd_attachment.
                this.getFielUrlAttachment(urlList, attachmentIds);
            } else {
                this.getOpenFile(bidOpenId, serviceAppId, supplierId, sectionName, "TECHNICAL", attachmentIds);
                this.getFielUrl(urlList, attachmentIds);
            }
        } else if ("BUSSINESS".equals(evalType)) {
            // 附件id
            ArrayList<Long> attachmentIds = new ArrayList<>();
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
            if (comClarifyNewDataId != null) {
                List<Map<String, Object>> commercattachment = AttachmentServiceHelper.getAttachments(formId, comClarifyNewDataId, "commercattachment");
                for (Map map : commercattachment) {
                    Long attPkId = (Long) map.get("attPkId");
                    attachmentIds.add(attPkId);
                }
                this.getFielUrlAttachment(urlList, attachmentIds);
            } else {
                this.getOpenFile(bidOpenId, serviceAppId, supplierId, sectionName, "BUSSINESS", attachmentIds);
                this.getFielUrl(urlList, attachmentIds);
            }
        } else if ("MULTI".equals(evalType)) {
            // 附件id
            ArrayList<Long> attachmentIds = new ArrayList<>();
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
            if (tecClarifyNewDataId != null) {
                List<Map<String, Object>> techattachment = AttachmentServiceHelper.getAttachments(formId, tecClarifyNewDataId, "techattachment");
                for (Map<String, Object> map : techattachment) {
                    Long attPkId = (Long)map.get("attPkId");
                    attachmentIds.add(attPkId);
                }
                this.getFielUrlAttachment(urlList, attachmentIds);
            } else {
                this.getOpenFile(bidOpenId, serviceAppId, supplierId, sectionName, "TECHNICAL", attachmentIds);
                this.getFielUrl(urlList, attachmentIds);
            }
            // Cleared between the two kinds so the commercial lookup receives only commercial ids.
            // Otherwise the technical paths would be added to urlList twice.
            attachmentIds.clear();
            if (comClarifyNewDataId != null) {
                List<Map<String, Object>> commercattachment = AttachmentServiceHelper.getAttachments(formId, comClarifyNewDataId, "commercattachment");
                for (Map map : commercattachment) {
                    Long attPkId = (Long) map.get("attPkId");
                    attachmentIds.add(attPkId);
                }
                this.getFielUrlAttachment(urlList, attachmentIds);
            } else {
                this.getOpenFile(bidOpenId, serviceAppId, supplierId, sectionName, "BUSSINESS", attachmentIds);
                this.getFielUrl(urlList, attachmentIds);
            }
        }
    }

    /**
     * 获取文件地址
     *
     * @param urlList
     * @param attachmentIds
     */
    public void getFielUrl(List<String> urlList, ArrayList<Long> attachmentIds) {
        // Loads bd_attachment rows for the ids and appends each url, resolved by the file service
        // to a real path, to urlList.
        QFilter qFilter = new QFilter("id", "in", attachmentIds);
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "id,url", new QFilter[]{qFilter});
        Arrays.stream(attachments).forEach(attachment->urlList.add(FileServiceExtFactory.getAttachFileServiceExt().getRealPath(attachment.getString("url"))));
    }

    public void getFielUrlAttachment(List<String> urlList, ArrayList<Long> attachmentIds) {
        // Same as getFielUrl but for bos_attachment rows, reading the ffileid field as the path to
        // resolve.
        QFilter qFilter = new QFilter("id", "in", attachmentIds);
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "id,ffileid", new QFilter[]{qFilter});
        Arrays.stream(attachments).forEach(attachment->urlList.add(FileServiceExtFactory.getAttachFileServiceExt().getRealPath(attachment.getString("ffileid"))));
    }

    /**
     * 获取开标附件
     * getOpenFile
     *
     * @param bidOpenId
     * @param serviceAppId
     * @param supplierId
     * @param sectionName
     * @param evalType
     * @param attachmentIds
     */
    public void getOpenFile(Long bidOpenId, String serviceAppId, Long supplierId, String sectionName, String evalType, ArrayList<Long> attachmentIds) {
        // Appends to the caller's list the attachment ids of one supplier in the section with this
        // name. It uses technical, commercial or both collections according to evalType. A missing
        // bid open, section or supplier, or an unknown type, adds nothing.
        DynamicObject tempBidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, serviceAppId + "_bidopen",
                "id,bidsection,sectionname,supplierentry,supplier,supplier_techattach,supplier_comattach");
        if (tempBidOpen != null) {
            DynamicObjectCollection bidSectionCol = tempBidOpen.getDynamicObjectCollection("bidsection");
            for (DynamicObject bidSection : bidSectionCol) {
                String currentSectionName = bidSection.getString("sectionname");
                if (sectionName.equals(currentSectionName)) {
                    DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject bidOpenSupplierEntry : supplierEntryCol) {
                        Long currentSupplierId = bidOpenSupplierEntry.getDynamicObject("supplier").getLong("id");
                        if (supplierId.equals(currentSupplierId)) {
                            if ("TECHNICAL".equals(evalType)) {
                                DynamicObjectCollection techAttach = bidOpenSupplierEntry.getDynamicObjectCollection("supplier_techattach");
                                techAttach.forEach(attachment-> {
                                    Long o = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                                    attachmentIds.add(o);
                                });
                            } else if ("BUSSINESS".equals(evalType)) {
                                DynamicObjectCollection comAttach = bidOpenSupplierEntry.getDynamicObjectCollection("supplier_comattach");
                                comAttach.forEach(attachment-> {
                                    Long o = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                                    attachmentIds.add(o);
                                });
                            } else if ("MULTI".equals(evalType)) {
                                DynamicObjectCollection techAttach = bidOpenSupplierEntry.getDynamicObjectCollection("supplier_techattach");
                                DynamicObjectCollection comAttach = bidOpenSupplierEntry.getDynamicObjectCollection("supplier_comattach");
                                techAttach.forEach(attachment-> {
                                    Long o = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                                    attachmentIds.add(o);
                                });
                                comAttach.forEach(attachment-> {
                                    Long o = (Long) attachment.getDynamicObject("fbasedataid").get("id");
                                    attachmentIds.add(o);
                                });
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 获取文件名称
     */
    public String getFileZipName(Object bidprojectId, String sectionName, String supplierName,String formBillno,Object formId,String appid){
        // Delegates to BidFileHelper. fileDownLoad passes the bid evaluation form id and the
        // parent's primary key.
        return BidFileHelper.getFileZipName(bidprojectId, sectionName, supplierName,formBillno,formId,appid);
    }



    /**
     * Required by the cell click listener interface. Double clicks need no handling.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
    /**
     * 获取质疑澄清补充数据属性
     *
     * @param bidEvaluationId
     * @param appId
     * @param openType
     * @return
     */
    public Map<String, List<DynamicObject>> getQuestionClarify(Long bidEvaluationId, String appId, String openType) {
        // Loads clarified bills for this evaluation that resubmitted tenders, sorted by submitdate
        // ascending. TECHNICAL opens take only technical clarifications, and BUSSINESS opens take
        // business or MULTI ones. Results are grouped by clarifysupplier.
        Map<String, List<DynamicObject>> result = new LinkedHashMap();
        QFilter clarifyTypeFilter = null;
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
            clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.TECHNICAL.getValue());
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
            clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue()).or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));
        }
        QFilter billStatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
        QFilter reSubMissTendersFilter = new QFilter("resubmisstenders", "=", Boolean.TRUE);
        QFilter bidEvaluationFilter = new QFilter("bidevaluationid", "=", bidEvaluationId);
        DynamicObject[] dataArray = BusinessDataServiceHelper.load(appId + "_questionclarify", "id,submitdate,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection," +
                        "bidsection.sectionname,clarifysupplier,clarifytype,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject," +
                        "supplierdetail.materialid,supplierdetail.materialdes," +
                        "supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate," +
                        "supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate",
                new QFilter[]{bidEvaluationFilter, billStatusFilter, clarifyTypeFilter, reSubMissTendersFilter}, "submitdate asc");
        if (dataArray.length > 0) {
            // 根据供应商分组
            Map<String, List<DynamicObject>> clarifySupplierMap = Arrays.stream(dataArray).collect(Collectors.groupingBy(t -> t.getString("clarifysupplier")));
            clarifySupplierMap.forEach((key, values) -> {
                // 同一供应商存在多条时取提交日期最后的那条
                if (values.size() > 1) {
                    Date date = null;
                    List<DynamicObject> list = new ArrayList(16);
                    for (DynamicObject clarify : values) {
                        Date submitDate = clarify.getDate("submitdate");
                        if (submitDate == null) {
                            continue;
                        }
                        if (date == null) {
                            date = submitDate;
                            list.add(clarify);
                            continue;
                        }
                        if (submitDate.after(date)) {
                            list.clear();
                            list.add(clarify);
                        }
                    }
                    result.put(key, list);
                } else {
                    result.put(key, values);
                }

            });
        }
        return result;
    }


    public void updateSupplierDetail(DynamicObject clarifySupplierDetail, DynamicObject supplierDetail){
        // Copies six priced values from the clarification line onto the evaluation line. Tax rate
        // and cost rate are scaled by 100, for example 0.09 becomes 9. The tax amount is copied as
        // the raw value.
        supplierDetail.set("inclutaxprice", clarifySupplierDetail.getBigDecimal("inclutaxprice"));
        supplierDetail.set("inclutaxamount", clarifySupplierDetail.getBigDecimal("inclutaxamount"));
        supplierDetail.set("taxrate", clarifySupplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal(100)));
        supplierDetail.set("taxamount", clarifySupplierDetail.get("taxamount"));
        supplierDetail.set("excepttaxamount", clarifySupplierDetail.getBigDecimal("excepttaxamount"));
        supplierDetail.set("costrate", clarifySupplierDetail.getBigDecimal("costrate").multiply(new BigDecimal(100)));
    }

}
