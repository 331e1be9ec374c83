/*
 * Form plugin for bid bills whose data is grouped into section rows, each holding its own supplier
 * rows and per-item detail rows. registerListener wires the section grid, the supplier F7 field
 * and both supplier grids back to this class. afterBindData then shows or collapses the section
 * pane, selects the first section and colours new suppliers. The newsupplierentry operation opens
 * a supplier picker whose CloseCallBack, tagged with ADD_SUPPLIER_ACTION_ID, comes back through
 * closedCallBack into addSupplier. addSupplier fills rows through carryInfosBySupplier and
 * createNewPurdetailEntry, while beforeDeleteRow removes the matching detail rows. Protected need*
 * hooks, all false except needHandleSection, let subclasses switch these steps on.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidPubStrategyEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 真正有实现功能的基类 标段基类
 */
public class BidBillEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Entry and field keys are protected instance fields, so a subclass can point the same logic
     * at another layout. SECTION_ENTRY_ENTITY serves as both the section grid control key and the
     * name of the entry collection read from the model.
     */
    protected String BID_PROJECT = "bidproject";
    protected String ENABLE_MULTI_SECTION = "enablemultisection";
    protected String SUPPLIER_TOOLBAR = "suppliertoolbarap";
    protected String DEL_SUPPLIER_BTN = "delsupplier";
    protected String ADD_SUPPLIER_BTN = "addsupplier";
    protected String SECTION_ENTRY_ENTITY = "bidsection";
    protected String SUPPLIER_ENTRY_ENTITY = "supplierentry";
    protected String SUPPLIERENROLLENTRY = "supplierenrollentry";
    /**
     * The CloseCallBack built in showBDSupplierForm carries this id, and closedCallBack compares
     * against it, so both sides must use the same value.
     */
    protected String ADD_SUPPLIER_ACTION_ID = "addsupplier";
    /**
     * Row colour that updateBackCroundColour applies to supplier rows whose isnew flag is true.
     */
    protected static final String NEW_SUPPLIER_BACKGROUND_COLOUR = "#ffffdd";
    /**
     * Static map shared by all instances, filled once by the static block below. Each key is an
     * entity id. Each value lists, comma separated, the section collection, the supplier
     * collection inside a section and the supplier field inside a supplier row. addSupplier splits
     * the value into pageflag[0..2]; for example, "rebm_project" gives bidrollsection,
     * supplierentry and suppliername.
     */
    protected static final Map<String, String> savePartnerMap = new HashMap<>();
    static {
        savePartnerMap.put("bid_project", "bidrollsection,supplierentry,supplier");
        savePartnerMap.put("rebm_project", "bidrollsection,supplierentry,suppliername");
        savePartnerMap.put("bid_supplierinvitation", "bidsection,supplierentry,supplier");
        savePartnerMap.put("rebm_supplierinvitation", "bidsection,supplierentry,supplier");
    }
    
    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * 单据是否需要处理标段相关的内容
     */
    protected boolean needHandleSection() {
        // With the default true, afterBindData always adjusts the section pane; a subclass
        // returning false leaves the pane as laid out.
        return true;
    }

    /**
     * 系统是否单标段系统
     */
    protected boolean isSingleSection() {
        // A bill counts as single-section only when a project is linked and its enablemultisection
        // flag is false. With no project linked this returns false, so afterBindData treats the
        // bill as multi-section.
        DynamicObject bidProject = this.getModel().getDataEntity().getDynamicObject(this.BID_PROJECT);
        if (bidProject != null) {
            return !bidProject.getBoolean(this.ENABLE_MULTI_SECTION);
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        if (this.needHandleSection()) {
            // The value is negated, so a project with enablemultisection false reaches
            // setEnableMultiSection(false) and the pane is collapsed.
            setEnableMultiSection(!isSingleSection());
        }
        //需要标明新加供应商 处理背景色
        if (needFlagNewSupplier()) {
            updateBackCroundColour();
        }
    }

    /**
     * Control key of the split container that holds the section pane. If a form has no control
     * with this key, setEnableMultiSection does nothing at all, not even the first-row selection.
     */
    protected String getSectionSplitContainer() {
        return "sectionsplitcontainer";
    }

    /**
     * 是否开启多标段，是与否控制标段分录区是否显示
     *
     * @param enableMultiSec
     */
    protected void setEnableMultiSection(boolean enableMultiSec) {
        SplitContainer splitContainer = (SplitContainer) getControl(getSectionSplitContainer());
        if (splitContainer != null) {
            if (enableMultiSec) {
                // Multi-section keeps the left pane's flex status off, which keeps the section
                // list visible as the Javadoc describes. The single-section branch turns it on.
                splitContainer.changeFlexStatus(SplitDirection.left, false);
            } else {
                splitContainer.changeFlexStatus(SplitDirection.left, true);
            }
            // The first section is selected in both branches. createNewPurdetailEntry and
            // beforeDeleteRow read the selected or focused section row, so a row must be selected
            // even while the pane is hidden.
            this.setSingleSectionStatus();
        }
    }

    /**
     * 默认选择第一行标段
     */
    protected void setSingleSectionStatus() {
        seleteFirstSection();
    }

    /**
     * 选择第一行标段信息
     */
    protected void seleteFirstSection() {
        EntryGrid section = (EntryGrid) this.getControl(SECTION_ENTRY_ENTITY);
        DynamicObjectCollection sectionCols = this.getModel().getEntryEntity(SECTION_ENTRY_ENTITY);
        // Guards the empty case: with no section rows nothing is selected, which avoids selecting
        // a row that does not exist.
        if (sectionCols.size() > 0) {
            section.selectRows(0);
        }
    }

    /**
     * 获取系统唯一标段信息
     *
     * @return 若获取到标段，返回，否则返回null
     */
    protected DynamicObject getSingleSection() {
        // Returns the first section row, or null when the entry is empty. For a single-section
        // project this row is the only one.
        DynamicObjectCollection sectionCols = this.getModel().getEntryEntity(SECTION_ENTRY_ENTITY);
        if (sectionCols.size() > 0) {
            return sectionCols.get(0);
        }
        return null;
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Each listener is attached only when its control exists on the current form, so layouts
        // without some of these grids still load.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(SECTION_ENTRY_ENTITY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        // Picker clicks on the supplier field reach beforeF7Select, which adds the org filter for
        // the rebm app.
        BasedataEdit supplierCtrl = (BasedataEdit) this.getView().getControl("supplier");
        if (supplierCtrl != null) {
            supplierCtrl.addBeforeF7SelectListener(this);
        }
        // Both supplier grids route hyperlink clicks to hyperLinkClick, which tells them apart by
        // field name.
        SubEntryGrid subEntryGrid = (SubEntryGrid) this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
        if (subEntryGrid != null) {
            subEntryGrid.addHyperClickListener(this);
        }
        SubEntryGrid supplierenrollentry = (SubEntryGrid) this.getView().getControl(SUPPLIERENROLLENTRY);
        if (supplierenrollentry != null) {
            supplierenrollentry.addHyperClickListener(this);
        }
    }

    @Override
    @SdkDeprecated
    public void entryRowClick(RowClickEvent rowClickEvent) {
        RowClickEventListener.super.entryRowClick(rowClickEvent);
        // Only clicks on the grid keyed SECTION_ENTRY_ENTITY recolour the rows. The supplier grid
        // then shows another section's rows, so the earlier row indices no longer apply.
        EntryGrid entryGrid = (EntryGrid) rowClickEvent.getSource();
        String entryKey = entryGrid.getEntryKey();
        //切换标段后重新标识新加供应商的颜色
        if (SECTION_ENTRY_ENTITY.equals(entryKey)) {
            if (needFlagNewSupplier()) {
                updateBackCroundColour();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // The operation has already run when this fires. The picker result arrives later through
        // closedCallBack under ADD_SUPPLIER_ACTION_ID.
        if ("newsupplierentry".equals(key)) {
            showBDSupplierForm();
        }
    }

    /**
     * Acts only for the bid-open, decision, business-talk and bid-publish bills, and only when
     * rows of the supplier entry are deleted. It finds the focused section by name and checks the
     * first index in getRowIndexs. For the first three bills it removes that supplier's detail
     * rows from the matching section. The bid-publish bill instead cancels the delete for
     * history-sourced rows.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e){
        IDataModel dataModel = this.getModel();
        String billName = dataModel.getDataEntityType().getName();
        // Entity names are looked up per logical key with this plugin's class, so subclasses for
        // other apps compare against their own bill names.
        String bustalkBillName = FormTypeConstants.getFormConstant("bustalk", this.getClass());
        String bidOpenBillName = FormTypeConstants.getFormConstant("bidopen", this.getClass());
        String bidDecisionBillName = FormTypeConstants.getFormConstant("decision", this.getClass());
        String bidPublishBillName = FormTypeConstants.getFormConstant("bidpublish", this.getClass());
        if((StringUtils.equals(bidOpenBillName, billName) ||StringUtils.equals(bidDecisionBillName, billName)||
                StringUtils.equals(bustalkBillName, billName)||StringUtils.equals(bidPublishBillName, billName))
                && StringUtils.equals(this.SUPPLIER_ENTRY_ENTITY, e.getEntryProp().getName())){
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(SECTION_ENTRY_ENTITY);
            AbstractGrid.GridState entryState = entryGrid.getEntryState();
            // The section name of the focused row is the match key. For example, if focus row 1 is
            // named "Lot B", every row in bidsection named "Lot B" is processed. With the default
            // keys, sectionEntryCollection and thisBidSection are the same collection.
            int focusRow = entryState.getFocusRow();
            DynamicObjectCollection sectionEntryCollection = dataEntity.getDynamicObjectCollection(SECTION_ENTRY_ENTITY);
            String selectSectionName = sectionEntryCollection.get(focusRow).getString("sectionname");
            DynamicObjectCollection thisBidSection = dataEntity.getDynamicObjectCollection("bidsection");
            String supplierId = "";
            if (supplierId != null){
                //进行删除标段分录供应商叶子节点，同时移除附加页分录中对应供应商的明细
                for (DynamicObject bidSection : thisBidSection) {
                    if(StringUtils.equals(selectSectionName, bidSection.getString("sectionname"))){
                        int[] rowIndexs = e.getRowIndexs();
                        // The index is relative to the supplier rows of the focused section, which
                        // are the rows the sub-entry grid displays.
                        int rowIndex = rowIndexs[0];
                        DynamicObjectCollection supplierEntryS = bidSection.getDynamicObjectCollection(this.SUPPLIER_ENTRY_ENTITY);
                        DynamicObject supplierRow = supplierEntryS.get(rowIndex).getDynamicObject("supplier");
                        // Supplier rows with no supplier chosen have no detail rows to match, so
                        // they are skipped.
                        if (supplierRow == null){
                            continue;
                        }
                        supplierId = supplierRow.getPkValue().toString();
                        if (supplierId.equals("")){
                            continue;
                        }
                        if (StringUtils.equals(bidOpenBillName, billName) ||
                                StringUtils.equals(bustalkBillName, billName)){
                            // The iterator's remove is used so that matching detail rows can be
                            // dropped while walking the collection. For example, a supplier with 3
                            // item rows loses all 3 rows.
                            DynamicObjectCollection supplierDetailColl = bidSection.getDynamicObjectCollection("supplierdetail");
                            Iterator<DynamicObject> it = supplierDetailColl.iterator();
                            while (it.hasNext()){
                                DynamicObject next = it.next();
                                DynamicObject purSupplier = next.getDynamicObject("pursupplier");
                                if (StringUtils.equals(supplierId, purSupplier.getPkValue().toString())){
                                    it.remove();
                                }
                            }
                        }else if (StringUtils.equals(bidDecisionBillName, billName)){
                            // Decision bills keep two detail lists. The final list names its
                            // supplier field lpursupplier and the back list uses pursupplier, so
                            // both are cleared separately.
                            DynamicObjectCollection supfinaldetailColl = bidSection.getDynamicObjectCollection("supfinaldetail");
                            Iterator<DynamicObject> it = supfinaldetailColl.iterator();
                            while (it.hasNext()){
                                DynamicObject next = it.next();
                                DynamicObject purSupplier = next.getDynamicObject("lpursupplier");
                                if (StringUtils.equals(supplierId, purSupplier.getPkValue().toString())){
                                    it.remove();
                                }
                            }
                            DynamicObjectCollection supbackdetailColl = bidSection.getDynamicObjectCollection("supbackdetail");
                            Iterator<DynamicObject> ite = supbackdetailColl.iterator();
                            while (ite.hasNext()){
                                DynamicObject next = ite.next();
                                DynamicObject purSupplier = next.getDynamicObject("pursupplier");
                                if (StringUtils.equals(supplierId, purSupplier.getPkValue().toString())){
                                    ite.remove();
                                }
                            }
                        }else if(StringUtils.equals(bidPublishBillName, billName)){
                            boolean enable = SystemParamHelper.getSystemParameter(getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                            if(!enable && enable){
                                continue;
                            }
                            // Rows without the isfromhistory flag are deleted normally. A row
                            // brought in from earlier publish data shows a tip, cancels the whole
                            // delete and returns at once.
                            if(!supplierEntryS.get(rowIndex).getBoolean("isfromhistory")){
                                continue;
                            }
                            getView().showTipNotification(ResManager.loadKDString("您选择的供应商是由历史发标数据带入，不允许删除。", "BidBillEdit_4", "scm-bid-formplugin"));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A picker closed without a selection returns null and is ignored. Callbacks from other
        // actions are left to the superclass.
        if (returnData != null && ADD_SUPPLIER_ACTION_ID.equals(actionId)) {
            this.addSupplier(closedCallBackEvent);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // In the rebm app the bill's org id is passed to the supplier list as selectorgId. Other
        // apps open the picker unchanged.
        if ("rebm".equals(this.getAppId())) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            showParameter.setCustomParam("selectorgId", org.getPkValue());
        }

    }
    /**
     * Reaches a nested entry type from metadata only. It builds a blank parent object, takes its
     * section collection (bidrollsection for bid_project, bidsection otherwise), builds a blank
     * section row and returns the type of that row's entryId collection. For example,
     * ("bid_project", "supplierentry") gives the supplier row type under bidrollsection, and no
     * data is loaded.
     */
    public DynamicObjectType getEntryDynamicObjectType(String parentBillId,String entryId){
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectCollection entryCol=null;
        if("bid_project".equals(parentBillId)){
           entryCol = parent.getDynamicObjectCollection("bidrollsection");
        }else{
           entryCol = parent.getDynamicObjectCollection("bidsection");
        }
        DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(entryDT);
        DynamicObjectType subDT = entry.getDynamicObjectCollection(entryId).getDynamicObjectType();   
    return subDT;
    }
    /**
     *获取BOS中当前单据的id
     */
    public String getBillId() {
        return "";
    }

    /**
     * 是否需要处理供应商信息相关的内容
     */
    protected boolean needHandleSupplier() {
        return false;
    }
    
    /**
     * 需要标明新加的供应商
     */
    protected boolean needFlagNewSupplier() {
        // Gates the yellow row colouring in afterBindData, entryRowClick and addSupplier, and the
        // isnew/isfromproject flags in addSupplier and carryInfosBySupplier.
        return false;
    }

    /**
     * 需要带出供应商联系人信息
     */
    protected boolean needContact() {
        // Gates the contact and address lookup in carryInfosBySupplier.
        return false;
    }

    /**
     * 需要带出供应商合作统计信息
     */
    protected boolean needSupplierStatisticInfo() {
        // Gates the supplier statistic lookup in carryInfosBySupplier.
        return false;
    }

    /**
     *  新增供应商
     */
    protected void showBDSupplierForm() {
        // getEntryEntity returns the rows currently bound to the supplier grid, so only the
        // selected section's suppliers are collected and left out of the picker. A null collection
        // counts as zero rows.
        DynamicObjectCollection supplierCollection = this.getModel().getEntryEntity(this.SUPPLIER_ENTRY_ENTITY);
        int originSupplierQty = supplierCollection == null ? 0 : supplierCollection.size();
        List<Object> pkids = new ArrayList<>();
        for (int i = 0; i < originSupplierQty; i++) {
            DynamicObject supplierEntry = supplierCollection.get(i);
            if (supplierEntry != null) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null) {
                    pkids.add(supplier.getPkValue());
                }
            }
        }
        ListShowParameter para = null;
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // The rebm app picks from resm_official_supplier limited to the bill's org. Other apps
        // pick from bd_supplier with the frequently-used list on. In both cases the second
        // argument true opens the list for multiple selection.
        if ("rebm".equals(this.getAppId())) {
            para = ShowFormHelper.createShowListForm("resm_official_supplier", true);
            para.setCustomParam("selectorgId", org.getPkValue());
        } else {
            para = ShowFormHelper.createShowListForm("bd_supplier", true);
            para.setShowFrequent(true);
        }
        para.setShowUsed(true);
        para.setShowQuickFilter(true);
        List<QFilter> qFilters = new ArrayList<>();
        // The "not in" filter is added only when the section already has at least one supplier
        // with a value.
        if (pkids != null && pkids.size() > 0) {
            qFilters.add(new QFilter("id", "not in", pkids));
        }
        if ("rebm".equals(this.getAppId())) {
            // Restricts rebm selection to the project's supplier groups. Each row of the
            // suppliergroup collection holds its group in fbasedataid. selectGroupId is passed
            // only when the collection is non-empty.
            DynamicObject bidProjectF7= this.getModel().getDataEntity(true).getDynamicObject("bidproject");
            if (bidProjectF7!=null) {
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), "rebm_project", "suppliergroup");
                DynamicObjectCollection supplierGroupCol = bidProject.getDynamicObjectCollection("suppliergroup");
                if (!CollectionUtils.isEmpty(supplierGroupCol)) {
                    List<Object> supplierGroupIdList = new ArrayList<>();
                    for (DynamicObject supplierGroup : supplierGroupCol) {
                        DynamicObject groupBaseData = supplierGroup.getDynamicObject("fbasedataid");
                        if (groupBaseData != null) {
                            supplierGroupIdList.add(groupBaseData.getPkValue());
                        }
                    }
                    para.setCustomParam("selectGroupId", supplierGroupIdList);
                }
            }
            para.setCustomParam("isIncludeBlack", Boolean.FALSE);
        } else {
            // Non-rebm lists get a fixed groupStandard parameter and use the bill org as the
            // use-org.
            para.setCustomParam("groupStandard", 716529547008326656L);
            para.setUseOrgId(org.getLong("id"));
        }
        // Both branches show only audited and enabled suppliers.
        qFilters.add(new QFilter("status", "=", BillStatusEnum.AUDITED.getVal()));
        qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        para.getListFilterParameter().setQFilters(qFilters);
        // The action id routes the selected rows to closedCallBack and then to addSupplier.
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_SUPPLIER_ACTION_ID);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     *  新增供应商处理
     */
    protected void addSupplier(ClosedCallBackEvent closedCallBackEvent) {
        // Appends picked suppliers to the selected section's supplier rows and skips any already
        // present. Each new row gets the supplier's info copied onto it. Project partner contacts
        // override that info. New rows are flagged, given edit-link text and, on open, decision
        // and talk bills, given one detail row per project item.
        ListSelectedRowCollection supplierList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        IDataModel dataModel = this.getModel();
        DynamicObject billObject=dataModel.getDataEntity(true);
        // 业务数据包中的供应商分录需要区分原有和新增供应商
        Map<String, DynamicObject> supplierMap = new HashMap<String, DynamicObject>();
        // Keyed by supplier pk as a string, so a pick that matches an existing row is skipped
        // later. Rows with an empty supplier are left out of the map.
        int supplierCount = dataModel.getEntryRowCount(this.SUPPLIER_ENTRY_ENTITY);
        for (int i = 0; i < supplierCount; i++) {
            DynamicObject supplierEntry = dataModel.getEntryRowEntity(this.SUPPLIER_ENTRY_ENTITY, i);
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            if (supplier != null && supplier.getPkValue() != null) {
                supplierMap.put(String.valueOf(supplier.getPkValue()), supplierEntry);
            }
        }
        DynamicObjectType objType = null;
        if ("rebm".equals(this.getAppId())) {
            // The picked supplier is rebuilt as an object of the same entity the picker listed,
            // which is rebm's official supplier or bd_supplier.
            objType = EntityMetadataCache.getDataEntityType("resm_official_supplier");
        } else {
            objType = EntityMetadataCache.getDataEntityType("bd_supplier");
        }
        String entityId = getView().getEntityId();
        Map<String, DynamicObject> partnerMap = new HashMap<String, DynamicObject>();
        // Only forms listed in savePartnerMap collect partners. The walk covers every section, not
        // just the selected one, and maps each supplier pk to its projectpartner; a pk seen in a
        // later section overwrites an earlier one. Each walked row is expected to carry a
        // supplier.
        if(savePartnerMap.get(entityId) != null){
            String[] pageflag=savePartnerMap.get(entityId).split(",");
            DynamicObjectCollection bidrollsection = billObject.getDynamicObjectCollection(pageflag[0]);
            Iterator<DynamicObject> bidRollIter = bidrollsection.iterator();
            while (bidRollIter.hasNext()) {
                DynamicObject bidsection = bidRollIter.next();//获取标段分录
                DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection(pageflag[1]);
                Iterator<DynamicObject> supplierIter = supplierentry.iterator();
                while (supplierIter.hasNext()){
                    DynamicObject viewRow = supplierIter.next();
                    String pkValue = viewRow.getDynamicObject(pageflag[2]).getPkValue().toString();
                    DynamicObject projectpartner=viewRow.getDynamicObject("projectpartner");
                    partnerMap.put(pkValue, projectpartner);
                }
            }
        }
        for (int i = 0; i < supplierList.size(); i++) {
            ListSelectedRow supplierInfo = supplierList.get(i);
            // Picker primary keys are cast to Long. The string form matches the supplierMap keys
            // built from getPkValue.
            Long id = (Long) supplierInfo.getPrimaryKeyValue();
            // supplierMap gains each new id at once, so a supplier is added at most once even if
            // it appears twice in the selection.
            if (supplierMap.get(id.toString()) == null) {
                // createNewEntryRow appends to the supplier rows of the selected section and
                // returns the new row's index, which the setValue calls below reuse.
                int newEntryRow = dataModel.createNewEntryRow(this.SUPPLIER_ENTRY_ENTITY);
                DynamicObject supplierEntry = dataModel.getEntryRowEntity(this.SUPPLIER_ENTRY_ENTITY, newEntryRow);
                supplierMap.put(id.toString(), supplierEntry);
                // The supplier reference is built locally with only id and name. That is enough
                // for display and for the pk comparisons elsewhere in this class.
                DynamicObject supplier = new DynamicObject(objType);
                supplier.set("id", id);
                supplier.set("name", supplierInfo.getName());
                supplierEntry.set("supplier", supplier);
                supplierEntry.setParent(billObject);
                // The row index passed is the map size minus one. For example, with 3 existing
                // suppliers the first new pick makes the size 4 and passes 3.
                carryInfosBySupplier(dataModel, id, supplierMap.size() - 1, supplierEntry);
                //初始化项目合作伙伴项目负责人信息
                if( partnerMap.size()>=1 && partnerMap.containsKey(id.toString())) {
                    DynamicObject partner=partnerMap.get(id.toString());
                    if(partner!=null) {
                        supplierEntry.set("projectpartner", partner);
                        supplierEntry.set("suppliercontact", new LocaleString(partner.getString("username")));
                        supplierEntry.set("contactphone", partner.getString("phone"));
                        supplierEntry.set("email", partner.getString("email"));
                    }
                }
                if( partnerMap.size()>=1 && partnerMap.containsKey(id.toString())) {
                    DynamicObject partner=partnerMap.get(id.toString());
                    if(partner!=null)
                        supplierEntry.set("suppliercontact", new LocaleString(partner.getString("username")));
                }
                // 是否需要标明新加供应商 标记需要标明，并且设置不是项目带来的
                if (this.needFlagNewSupplier()) {
                    supplierEntry.set("isnew", Boolean.TRUE);
                    supplierEntry.set("isfromproject", Boolean.FALSE);
                }
                // Even when the hook is off, the row is marked new if the bill's
                // needflagnewsupplier value is null or false. isnew stays untouched only when that
                // value is true and needFlagNewSupplier() is false.
                Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");
                if (needflagnewsupplier == null || !needflagnewsupplier) {
                    supplierEntry.set("isnew", Boolean.TRUE);
                }
                String billName = dataModel.getDataEntityType().getName();
                //新增行的明细字段显示编辑链接文本
                if (StringUtils.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()), billName)
                        ||StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), billName)
                        ||StringUtils.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()), billName)) {
                    // Each link text is set only when its control exists on this form. The text is
                    // written through setValue at newEntryRow so the grid shows it on the new row.
                    Control control = this.getControl("commentdetail");
                    if (control != null) {
                        this.getModel().setValue("commentdetail", ResManager.loadKDString("编辑", "BidBillEdit_1", "scm-bid-formplugin"), newEntryRow);
                    }
                    Control control1 = this.getControl("purdetail");
                    if (control1 != null) {
                        this.getModel().setValue("purdetail", ResManager.loadKDString("编辑", "BidBillEdit_1", "scm-bid-formplugin"), newEntryRow);
                        // With online synergy present and switched on for the bill, the purdetail
                        // link is blanked again.
                        if(this.getControl("openonlinesynergy") != null && billObject.getBoolean("openonlinesynergy")){
                            this.getModel().setValue("purdetail", null, newEntryRow);
                        }
                    }
                }
                //按项目分录为新加供应商生成明细行
                if (StringUtils.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()), billName) ||
                        StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), billName) ||
                        StringUtils.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()), billName)) {
                    this.createNewPurdetailEntry(dataModel, supplier);
                }
            }
        }
        // Recolouring once after the loop covers every row added in this call.
        if (this.needFlagNewSupplier()) {
            //更新标记为新加供应商的背景色
            this.updateBackCroundColour();
        }
        // Rows were filled directly on their DynamicObjects, so the grid is refreshed to show
        // those values.
        this.getView().updateView(this.SUPPLIER_ENTRY_ENTITY);
    }
    private String getAppId() {
        // App number of the bill's entity. This class compares it with "rebm" to choose the
        // supplier entity and the extra list fields.
        return this.getModel().getDataEntityType().getAppId();
    }
    /**
     * Copies the linked project's items into detail rows for one new supplier. Only the bill
     * section that is selected in the grid and whose name matches a project section is filled. For
     * example, with project sections A and B, B selected and 3 items in B, open and talk bills get
     * 3 supplierdetail rows, while decision bills get 3 back rows and 3 final rows.
     */
    protected void createNewPurdetailEntry(IDataModel dataModel, DynamicObject supplier){
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        String billName = dataModel.getDataEntityType().getName();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(SECTION_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Uses the first selected section row, so a section must be selected; seleteFirstSection
        // ensures this after binding.
        int focusRow = selectRows[0];
        DynamicObjectCollection sectionEntryCollection = dataEntity.getDynamicObjectCollection(SECTION_ENTRY_ENTITY);
        String selectSectionName = sectionEntryCollection.get(focusRow).getString("sectionname");
        Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        // The project is loaded fresh from storage by the bill's bidproject pk, using the project
        // entity that FormTypeConstants resolves for this class.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection thisBidSection = dataEntity.getDynamicObjectCollection("bidsection");
        for (DynamicObject projectSection : bidProjectSection){
            for (DynamicObject thisSection : thisBidSection){
                if(StringUtils.equals(projectSection.getString("sectionname"), thisSection.getString("sectionname"))
                        && StringUtils.equals(selectSectionName, thisSection.getString("sectionname"))){
                    DynamicObjectCollection projectEntryColl = projectSection.getDynamicObjectCollection("projectentry");
                    if (StringUtils.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()), billName) ||
                            StringUtils.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()), billName)){
                        DynamicObjectCollection newSupplierDetails = thisSection.getDynamicObjectCollection("supplierdetail");
                        for(DynamicObject projectEntry : projectEntryColl){
                            this.setSupplierdetail(newSupplierDetails,billName,supplier,projectEntry);
                        }
                        thisSection.set("supplierdetail",newSupplierDetails);
                    }
                    if (StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), billName)) {
                        MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType("bid_decision");
                        EntityType supbackdetailType = bidDecisionType.getAllEntities().get("supbackdetail");
                        EntityType supfinaldetailType = bidDecisionType.getAllEntities().get("supfinaldetail");
                        DynamicObjectCollection newBackDetails = thisSection.getDynamicObjectCollection("supbackdetail");
                        DynamicObjectCollection newFinalDetails = thisSection.getDynamicObjectCollection("supfinaldetail");
                        for(DynamicObject projectEntry : projectEntryColl){
                            // Every project item gets a back row and a final row together, so both
                            // lists keep the same count per supplier.
                            DynamicObject newBackDetail = newBackDetails.addNew();
                            DynamicObject newFinalDetail = newFinalDetails.addNew();
                            newBackDetail.set("pursupplier", supplier);
                            newBackDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
                            newBackDetail.set("purentryproject", projectEntry.get("purentryproject"));
                            newBackDetail.set("materialid", projectEntry.get("materialid"));
                            newBackDetail.set("baseunit", projectEntry.get("baseunit"));
                            newBackDetail.set("materialdes", projectEntry.get("materialdes"));
                            newBackDetail.set("qty", projectEntry.get("qty"));
                            // rebm items also carry list number, list name and resource item, so
                            // those values are copied as well.
                            if ("rebm".equals(this.getAppId())) {
                                newBackDetail.set("listnumber", projectEntry.get("listnumber"));
                                newBackDetail.set("listname", projectEntry.get("listname"));
                                newBackDetail.set("resourceitem", projectEntry.get("resourceitem"));
                            }
                            // Final rows use the same fields with an l prefix, as their supplier
                            // key lpursupplier shows.
                            newFinalDetail.set("lpursupplier", supplier);
                            newFinalDetail.set("lpurentrycontent", projectEntry.get("purentrycontent"));
                            newFinalDetail.set("lpurentryproject", projectEntry.get("purentryproject"));
                            newFinalDetail.set("lmaterialid", projectEntry.get("materialid"));
                            newFinalDetail.set("lbaseunit", projectEntry.get("baseunit"));
                            newFinalDetail.set("lmaterialdes", projectEntry.get("materialdes"));
                            newFinalDetail.set("lqty", projectEntry.get("qty"));
                            if ("rebm".equals(this.getAppId())) {
                                newFinalDetail.set("llistnumber", projectEntry.get("listnumber"));
                                newFinalDetail.set("llistname", projectEntry.get("listname"));
                                newFinalDetail.set("lresourceitem", projectEntry.get("resourceitem"));
                            }
                        }
                        thisSection.set("supbackdetail", newBackDetails);
                        thisSection.set("supfinaldetail", newFinalDetails);
                    }
                }
            }
        }
    }

    public void setSupplierdetail(DynamicObjectCollection newSupplierDetails,String billName, DynamicObject supplier,DynamicObject projectEntry) {
       // Appends one detail row that ties the supplier to one project item, copying its content,
       // project, material, unit, description and quantity, plus the list fields for rebm.
       DynamicObject newSupplierDetail = newSupplierDetails.addNew();
        newSupplierDetail.set("pursupplier", supplier);
        newSupplierDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
        newSupplierDetail.set("purentryproject", projectEntry.get("purentryproject"));
        newSupplierDetail.set("materialid", projectEntry.get("materialid"));
        newSupplierDetail.set("baseunit", projectEntry.get("baseunit"));
        newSupplierDetail.set("materialdes", projectEntry.get("materialdes"));
        newSupplierDetail.set("qty", projectEntry.get("qty"));
        if ("rebm".equals(this.getAppId())){
            newSupplierDetail.set("listnumber", projectEntry.get("listnumber"));
            newSupplierDetail.set("listname", projectEntry.get("listname"));
            newSupplierDetail.set("resourceitem", projectEntry.get("resourceitem"));
        }
    }

    /**
     * 根据供应商id带出供应商相关信息
     */
    protected void carryInfosBySupplier(IDataModel dataModel, Long bdSupplierId, int rowIndex, DynamicObject supplierEntry) {
        // The entity type's string form is compared with the form constants below. The comparisons
        // pick whether address and invitation status are filled.
        String parentFormId = getModel().getDataEntityType().toString();
        if (this.needContact()) {
            DynamicObject supplierInfo = null;
            Long bdSupplierIdTemp = bdSupplierId;
            // bidpublish、bustalk、bidopen 单据不加载地址
            boolean emailAddressFaxFlag = parentFormId != null
                    && !parentFormId.equals(FormTypeConstants.getFormConstant("bidpublish", this.getClass()))
                    && !parentFormId.equals(FormTypeConstants.getFormConstant("bustalk", this.getClass()))
                    && !parentFormId.equals(FormTypeConstants.getFormConstant("bidopen", this.getClass()));
            // A rebm id points to an official supplier record. Its syssupplier link gives the
            // bd_supplier id that the contact and address lookups need, and with no link the
            // original id is kept.
            if ("rebm".equals(this.getAppId())) {
                supplierInfo = BusinessDataServiceHelper.loadSingle(bdSupplierId, "resm_official_supplier", "syssupplier");
                DynamicObject syssupplier = supplierInfo.getDynamicObject("syssupplier");
                if (syssupplier != null) {
                    bdSupplierIdTemp = syssupplier.getLong("id");
                }
            }
            supplierInfo = BusinessDataServiceHelper.loadSingle(bdSupplierIdTemp, "bd_supplier", "bizpartner");
            DynamicObject bizpartner = supplierInfo.getDynamicObject("bizpartner");
            if (bizpartner != null) {
                // Loads the enabled partner users of the supplier's business partner. Only admin
                // users are copied, so with several admins the last one loaded wins. The email
                // field is set only when the supplier row type has an email property.
                QFilter qFilter = new QFilter("bizpartner", "=", bizpartner.getPkValue());
                qFilter.and("enable", "=", Boolean.valueOf(true));
                StringJoiner joiner = new StringJoiner(",");
                joiner.add("user");
                joiner.add("user.name");
                joiner.add("user.phone");
                joiner.add("user.email");
                joiner.add("enable");
                joiner.add("isadmin");
                DynamicObject[] bizpartneruserArr = BusinessDataServiceHelper.load("bos_bizpartneruser", joiner.toString(), qFilter.toArray());
                if (bizpartneruserArr.length > 0) {
                    for (DynamicObject bizpartneruser : bizpartneruserArr) {
                        Boolean isadmin = bizpartneruser.getBoolean("isadmin");
                        if (isadmin) {
                            DynamicObject user = bizpartneruser.getDynamicObject("user");
                            if (user != null) {
                                supplierEntry.set("suppliercontact", user.getString("name"));
                                supplierEntry.set("contactphone", user.getString("phone"));
                                if (supplierEntry.getDynamicObjectType().getProperty("email") != null) {
                                    supplierEntry.set("email", user.getString("email"));
                                }
                            }
                        }
                    }
                }
            }
            if (emailAddressFaxFlag) {
                // Addresses are matched by supplierid as a string, using the resolved bd_supplier
                // id.
                QFilter[] qFilterArr = {new QFilter("supplierid", "=", bdSupplierIdTemp.toString())};
                DynamicObject[] bdAddressInfo = BusinessDataServiceHelper.load("bd_address",
                        "number,name,detailaddress,invalid,default", qFilterArr);
                if (bdAddressInfo != null && bdAddressInfo.length > 0) {
                    for (DynamicObject bdAddress : bdAddressInfo) {
                        Boolean invalid = bdAddress.getBoolean("invalid");
                        Boolean defaultAddress = bdAddress.getBoolean("default");
                        // Only an address that is both valid and default is copied; the last
                        // such address wins.
                        if (!invalid && defaultAddress) {
                            supplierEntry.set("address", bdAddress.get("detailaddress"));
                        }
                    }
                }
            }
        }

        // The statistic entity id is the app number plus "_supplierstatistic". The lookup uses the
        // id as picked, not the one resolved through syssupplier.
        if (this.needSupplierStatisticInfo()) {
            ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
            String appId = this.getModel().getDataEntityType().getAppId();
            DynamicObject supplierStatistic = suppStatService.getSupplierStatistic(bdSupplierId, appId + "_supplierstatistic");
            supplierEntry.set("supplierstatistic", supplierStatistic);
        }

        // 是否需要标明新加供应商 标记需要标明，并且设置不是项目带来的
        if (this.needFlagNewSupplier()) {
            supplierEntry.set("isnew", Boolean.TRUE);
            supplierEntry.set("isfromproject", Boolean.FALSE);
        }

        Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");
        if (needflagnewsupplier == null || !needflagnewsupplier) {
            supplierEntry.set("isnew", Boolean.TRUE);
        }

        String billName = dataModel.getDataEntityType().getName();
        // 发标公告单供应商的发布策略要默认为加挂
        if (StringUtils.equals(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), billName)) {
            // On bid-publish bills, any non-empty sourcepublish value other than "0" sets the
            // supplier's publish strategy to PLUS.
            String sourcePublish = dataModel.getValue("sourcepublish").toString();
            if (!StringUtils.isEmpty(sourcePublish) && !"0".equals(sourcePublish)) {
                supplierEntry.set("pubstrategy", BidPubStrategyEnum.PLUS.getValue());
            }
        }
        // Only the project form starts new suppliers with invitation status UNSEND.
        boolean invitationStatusFlag = parentFormId != null
                && parentFormId.equals(FormTypeConstants.getFormConstant("project", this.getClass()));
    	if (invitationStatusFlag) {
         supplierEntry.set("invitationstatus", "UNSEND");
    	}
    }

    /**
     * 标明黄色背景色
     */
    protected void updateBackCroundColour() {
        // Colours the rows of the supplier grid as currently bound. For example, rows 0 to 3 with
        // isnew on rows 1 and 3 give [1, 3] in one call. An empty or null entry makes no call.
        DynamicObjectCollection supllierEntry = this.getModel().getEntryEntity(this.SUPPLIER_ENTRY_ENTITY);
        EntryGrid grid = (EntryGrid) this.getView().getControl(this.SUPPLIER_ENTRY_ENTITY);

        if(supllierEntry!=null && supllierEntry.size()>0 ){
            List<Integer> isNewList = new ArrayList<Integer>();
            for (int i = 0; i < supllierEntry.size(); i++) {
                DynamicObject supplier = supllierEntry.get(i);
                if (supplier.getBoolean("isnew")) {
                    isNewList.add(i);
                }
            }
            int []isNewRows = new int[isNewList.size()];
            for (int i = 0; i < isNewList.size(); i++) {
                isNewRows[i] = isNewList.get(i).intValue();
            }
            grid.setRowBackcolor(NEW_SUPPLIER_BACKGROUND_COLOUR,isNewRows);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String propertyName = propertyChangedArgs.getProperty().getName();
        // When a supplier cell changes, contact and statistic info is reloaded for the row
        // selected in the supplier grid. The change is ignored when nothing is selected or the
        // change set is empty.
        if("supplier".equals(propertyName)){
            ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
            EntryGrid grid = (EntryGrid) this.getView().getControl(this.SUPPLIER_ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            if(changeSet != null && changeSet.length>0 && selectRows.length>0){
                DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
                if(newValue != null){
                    DynamicObject supplier = getModel().getEntryEntity("supplierentry").get(selectRows[0]);
                    carryInfosBySupplier(this.getModel(),(Long)newValue.getPkValue(),selectRows[0],supplier);
                }else{
                    if(changeSet[0].getOldValue() != null){
                        DynamicObject oldValue = (DynamicObject)changeSet[0].getOldValue();
                        int rowIndex = changeSet[0].getRowIndex();
                        if(rowIndex != -1){
                            DynamicObject supplier = getModel().getEntryEntity("supplierentry").get(selectRows[0]);
                            this.getModel().setValue("supplier",oldValue,rowIndex);
                            carryInfosBySupplier(this.getModel(),(Long)oldValue.getPkValue(),selectRows[0],supplier);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        //标识点击投标数量和中标数量字段
        if("wonqty".equals(fieldName) || "enrollwonqty".equals(fieldName)){
            String formId = getView().getFormShowParameter().getFormId();
            // Checks a fixed permission item for the current user in the current org, scoped to
            // this form and its resolved app. Without it a tip is shown and nothing opens.
            long curOrgId = RequestContext.get().getOrgId();
            String appId = getAppId(this.getView(), formId);
            String pernNumber = "QXX1100";
            boolean hasPerm = checkPermission(pernNumber, curOrgId, appId, formId);
            if(!hasPerm){
                getView().showTipNotification(ResManager.loadKDString("无查看中标详情权限。", "BidBillEdit_5", "scm-bid-formplugin"));
                return;
            }
            Map<String, Object> otherParam = null;
            DynamicObject supplierstatisticInfo=null;
            int rowIndex = -1;
            // The clicked field picks the grid, current row and statistic field: supplierentry
            // with supplierstatistic, or supplierenrollentry with enrollsupplierstatistic.
            if("wonqty".equals(fieldName)){
                otherParam = getSupplierEntrySupperId();
                rowIndex = this.getModel().getEntryCurrentRowIndex(this.SUPPLIER_ENTRY_ENTITY);
                supplierstatisticInfo = (DynamicObject)this.getModel().getValue("supplierstatistic", rowIndex);
            }else if("enrollwonqty".equals(fieldName)){
                otherParam = getSupplierEnrollEntrySupperId();
                rowIndex = this.getModel().getEntryCurrentRowIndex(this.SUPPLIERENROLLENTRY);
                supplierstatisticInfo = (DynamicObject)this.getModel().getValue("enrollsupplierstatistic", rowIndex);
            }
            // Without a current row there is nothing to show, so the method returns silently.
            if(rowIndex <= -1){
                return;
            }
            if(supplierstatisticInfo == null){
                getView().showTipNotification(ResManager.loadKDString("暂无中标信息", "BidBillEdit_3", "scm-bid-formplugin"));
                return;
            }
            // The list opens only when the statistic records at least one win; zero or negative
            // gives the same tip as a missing statistic.
            int wonqty = supplierstatisticInfo.getInt("wonqty");
            if(wonqty <= 0){
                getView().showTipNotification(ResManager.loadKDString("暂无中标信息", "BidBillEdit_3", "scm-bid-formplugin"));
                return;
            }
            IFormView view = this.getView();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Object orgPkValue = org.getPkValue();
            // The params hold the org and, when a supplier is set, its pk under supperid.
            otherParam.put("orgid",orgPkValue);
            viewBiddingDetails(view, otherParam);
        }
    }

    public void viewBiddingDetails(IFormView view, Map<String, Object> otherParam) {
        // Opens the winning-decision bill list in a new main tab, selecting its supplierentry
        // entity and passing the params as custom params.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        String billFormId = this.getOpenBillFormId();
        showParameter.setBillFormId(billFormId);
        showParameter.setCustomParams(otherParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getListFilterParameter().setSelectEntity("supplierentry");
        view.showForm(showParameter);
    }

    protected String getOpenBillFormId() {
        String billFormId = "bid_decisionwinning";
        String formId = this.getView().getFormShowParameter().getFormId();
        if (formId != null){
            // The form id prefix before the first underscore picks the bill. For example,
            // "rebm_bidopen" gives rebm_decisionwinning, and any other prefix gives
            // bid_decisionwinning.
            String split = formId.split("_")[0];
            if ("rebm".equals(split)) {
                billFormId = "rebm_decisionwinning";
            }
        }
        return billFormId;
    }

    /**
     * 获取当前供应商分录行的供应商id参数
     */
    public Map<String, Object> getSupplierEntrySupperId() {
        // Returns a new map holding supperid for the current supplier row's supplier, or an empty
        // map when that row has none.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(this.SUPPLIER_ENTRY_ENTITY);
        DynamicObject supplierInfo = (DynamicObject)this.getModel().getValue("supplier", rowIndex);
        Map<String, Object> otherParam = new HashMap<String, Object>();
        if(supplierInfo != null){
            otherParam.put("supperid", supplierInfo.getPkValue());
        }
        return otherParam;
    }

    public Map<String, Object> getSupplierEnrollEntrySupperId() {
        // Same as getSupplierEntrySupperId but reads enrollsupplier from the current enrollment
        // row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(this.SUPPLIERENROLLENTRY);
        DynamicObject supplierInfo = (DynamicObject)this.getModel().getValue("enrollsupplier", rowIndex);
        Map<String, Object> otherParam = new HashMap<String, Object>();
        if(supplierInfo != null){
            otherParam.put("supperid", supplierInfo.getPkValue());
        }
        return otherParam;
    }

    /**
     * When the form was opened with a service app id, the app id is looked up through
     * AppMetadataCache using entityNumber. If that throws or yields null, the entity metadata's
     * own app id is returned.
     */
    public static String getAppId(IFormView iFormView, String entityNumber){
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
        String appNumber = iFormView.getFormShowParameter().getServiceAppId();
        String appid = null;
        if (appNumber != null && appNumber.trim().length() != 0) {
            try {
                appid = AppMetadataCache.getAppInfo(entityNumber).getId();
            }
            catch (Exception ex) {
                appid=met.getAppId();
            }

        }
        if(appid==null){
            appid = met.getAppId();
        }
        return appid;
    }

    /**
     * Looks up the permission item by its number and returns false when no such item exists.
     * Otherwise it asks the permission service about the current user in the org dimension, and
     * only a result of 1 counts as granted.
     */
    public static boolean checkPermission(String pernNumber,Long orgId,String appId,String entityNum){
        QFilter[] filter ={new QFilter("number", "=", pernNumber)};
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        int hasPermission = 0;
        if (permissionObj != null) {
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId);
        }
        return hasPermission == 1;
    }
}
