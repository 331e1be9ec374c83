/*
 * Drives the edit form of a supplier-elimination bill that is tied to one bid-open record. When a
 * bill is created, it is numbered and gets one section row for each section of the bid-open.
 * createEntryData is called again, without filling rows, whenever the form needs the per-section
 * list of suppliers who tendered and are still valid. Save and submit checks, the two supplier
 * pickers and the picker close callback all use that list. The add flow runs in this order: button
 * operation, focus check, picker opened with a close callback, closedCallBack, and then
 * updateSupplierEntry, which copies the chosen bid-open supplier rows into the focused section.
 * Clicking the purdetail cell opens the quote-detail page of that supplier.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 供应商淘汰表
 *
 */
public class BidSupplierInvalEdit extends AbstractBillPlugIn implements CellClickListener {

    private static final String ADDSUPPLIER_BTN = "addsupplier";

    /**
     * Used both as the base supplier entity id for the "bid" app and as the action id of the list
     * picker's close callback, so closedCallBack can tell the list result apart from the dark
     * picker result.
     */
    private static final String BD_SUPPLIER = "bd_supplier";

    /**
     * 开标一览service
     */
    private final IBidOpenService bidOpenService = new BidOpenServiceImpl();

	/**
	 * 供应商附件Service
	 */
	private final IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

	private static final String REBM = "rebm";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// The code rule is looked up under the app-prefixed entity name, so a rule must be
		// registered for "<appId>_supplierinvalid" for the bill to get a rule-based number.
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(this.getCurEntityName(), dataEntity, null);
		if (null != codeRule) {
			String code = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
			dataEntity.set("billno", code);
		} else {
			// 没有单据编码规则默认生成时间戳
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar calendar = Calendar.getInstance();
			String dateName = df.format(calendar.getTime());
			dataEntity.set("billno", dateName);
		}

	}

	/**
	 * Entity names are built from the app id of the model's entity type, so the same plugin can
	 * serve more than one app.
	 */
	protected String getCurEntityName() {
		return getAppId() + "_supplierinvalid";
	}

	protected String getOpenEntityName() {
		return getAppId() + "_bidopen";
	}

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object bidOpenId = null;
        // A new bill reads its context from the caller's custom parameters. bidopenid and
        // bidproject must be Long and isonlineeval must be Boolean, or the casts throw.
        // createEntryData then appends one section row, holding only a name, for each bid-open
        // section.
        if (StringUtils.equals(OperationStatus.ADDNEW.toString(), formShowParameter.getStatus().toString())) {
            bidOpenId = formShowParameter.getCustomParam("bidopenid");
            this.getModel().setValue("bidopenid", (Long) bidOpenId);
            this.getModel().setValue("bidproject", (Long) formShowParameter.getCustomParam("bidproject"));
            this.getModel().setValue("isonlineeval", (Boolean) formShowParameter.getCustomParam("isonlineeval"));
            this.getModel().setValue("entitytypeid", getAppId());
			createEntryData(bidOpenId, true);
        } else {
            // An existing bill takes the bid-open id from its own saved field instead of from the
            // show parameters.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            bidOpenId = dataEntity.getLong("bidopenid");
        }

        // When the caller passes billstatus "XX", the form becomes read-only for supplier changes:
        // save, submit and audit are hidden, and the add and delete buttons are disabled. Any
        // other value, or no value, leaves them as they are.
        String openBillstatus = (String) formShowParameter.getCustomParam("billstatus");

        // 隐藏控件
        if ("XX".equals(openBillstatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit", "bar_audit"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"addsupplier", "deletesupplier"});
        }
        // 判断附件是否可见
        setFileVisible(bidOpenId);
        // 设置是否暗标
        this.setDarkStatus(bidOpenId);
    }


    /**
     * 设置是否暗标
     * @param bidOpenId
     */
    public void setDarkStatus(Object bidOpenId) {
        // Only the isdark field is loaded. The bill's is_dark field mirrors it, and that value is
        // used to pick between the normal and the dark supplier flows.
        DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(bidOpenId, getAppId() + "_bidopen", "isdark");
        this.getModel().setValue("is_dark", bidopen.getBoolean("isdark"));
    }

	/**
	 * 设置附件是否可见
	 * @param bidOpenId
	 */
	public void setFileVisible(Object bidOpenId){
		
		// Visibility follows the bid-open opentype. TECHNICAL hides the commercial attachment and
		// all price fields. BUSSINESS hides the technical attachment, and if the project also has
		// doctype MULTI and bidopentype TECHBUSINESS, the tender and other attachments are hidden
		// too. Any other type, or a missing record, leaves every field visible.
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(getOpenEntityName(),
				new QFilter[] {new QFilter("id", "=", (Long)bidOpenId) });
		if (bidOpen != null) {
			String openType = bidOpen.getString("opentype");
			if ("TECHNICAL".equals(openType)) {
				// 技术标开标：隐藏商务附件及报价相关字段
				this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_comattach"});
				this
						.getView()
						.setVisible(
								Boolean.FALSE,
								new String[] {"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat",
										"purdetail", "supplier_illustration" });
			} else if ("BUSSINESS".equals(openType)) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_techattach"});
				DynamicObject bidproject = bidOpen.getDynamicObject("bidproject");
				String doctype = bidproject.getString("doctype");
				String bidopentype = bidproject.getString("bidopentype");
				if ("MULTI".equals(doctype) && "TECHBUSINESS".equals(bidopentype)) {
					this.getView().setVisible(Boolean.FALSE, new String[] {"supplier_tenattach", "supplier_otherattach"});
				}
			}
		}
	}

	/**
	 * 创建标段行分录，或收集各标段的供应商
	 * @param bidOpenId 开标一览id
	 * @param fillSectionFlag true:填充标段数据，false：只收集供应商数据
	 * @return Map<String, List<供应商DynamicObject>> key:标段名称，value：供应商DynamicObject集合
	 */
	protected Map<String, List<DynamicObject>> createEntryData(Object bidOpenId, boolean fillSectionFlag) {
		// The property list names header fields and nested section and supplier fields together,
		// so one load brings back the whole bid-open tree this plugin reads.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String selectedProperties = String.join(",", "bidsection", "sectionname", "supplierentry", "supplier", "supplier_comment", "suppliercontact",
				"contactphone", "supplier_deposittype", "supplier_deposit", "supplier_isinvalid", "supplier_istender",
				"supplier_tenderdate", "supplier_pricevat", "supplier_illustration", "supplier_invalidreason",
				"supplier_manager", "supplier_workday", "supplier_techattach", "supplier_comattach", "supplier_tenattach",
				"supplier_otherattach", "supplier_tenderprice", "supplier_taxrate", "supplier_exceptvat", "supplier_rate",
				"purdetail", "org", "supplier_revokebidnumber", "supplier_isfrombackbid", "isnew", "currency",
				"darksuppliername");
		// 获取开标一览父表记录
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(getOpenEntityName(), selectedProperties,
				new QFilter[] {new QFilter("id", "=", (Long) bidOpenId), new QFilter("billstatus", "=", "O")});
		// Only a bid-open whose billstatus is "O" is found. Otherwise an empty map is returned,
		// and neither currency nor org is set.
		if (bidOpen == null)
			return new HashMap<>();

		// 设置币别
		this.getModel().setValue("currency", bidOpen.get("currency"));
		// 设置采购组织数据
		dataEntity.set("org", bidOpen.get("org"));

        // 供应商投标未废情况
        Map<String, List<DynamicObject>> supplierIds = new HashMap<>();
        // 获取开标一览标段分录
        DynamicObjectCollection bidSection = bidOpen.getDynamicObjectCollection("bidsection");
        // 获取当前单据标段分录
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        // When fillSectionFlag is true, each bid-open section adds one named row to this bill with
        // no suppliers. When it is false, the bill's entries are untouched and the map is filled.
        // Keys are section names, so sections sharing a name share one list.
        for (int i = 0; i < bidSection.size(); i++) {
            DynamicObject section = bidSection.get(i);
	        String sectionName = section.getString("sectionname");
	        if (fillSectionFlag) {
		        DynamicObject sectionRow = sectionEntry.addNew();
	            sectionRow.set("sectionname", sectionName);
	        } else {
		        createSubEntry(section, null, sectionName, supplierIds);
	        }
        }
        
        return supplierIds;
	}
	
	/**
	 * 从开标一览获取已投标且未废的供应商，创建标段行分录里的供应商分录，并维护已投标供应商信息
	 * @param section 开标一览标段行分录DynamicObject
	 * @param sectionRow 淘汰单标段行分录DynamicObject
	 * @param sectionName 标段名称
	 * @param supplierIdMap 已投标供应商<标段名称，供应商DynamicObject集合>
	 */
	protected void createSubEntry(DynamicObject section, DynamicObject sectionRow, String sectionName,
	                              Map<String, List<DynamicObject>> supplierIdMap) {
		
		// Called from createEntryData with sectionRow null, this only fills the map; rows are
		// added only when a target section row is given.
		DynamicObjectCollection openSupplierEntry = section.getDynamicObjectCollection("supplierentry");
		DynamicObjectCollection supplierEntry = null;
		if (sectionRow != null) {
			supplierEntry = sectionRow.getDynamicObjectCollection("supplierentry");
		}
		
		for (int i = 0; i < openSupplierEntry.size(); i++) {
			DynamicObject openSupplier = openSupplierEntry.get(i);
			boolean isTender = false;
			if (openSupplier != null) {
				isTender = openSupplier.getBoolean("supplier_istender");
			}
			boolean isInvalid = false;
			if (openSupplier != null) {
				isInvalid = openSupplier.getBoolean("supplier_isinvalid");
			}
			
			// Only suppliers that tendered and are not yet invalid count. For example, from rows
			// (tendered, valid), (tendered, invalid) and (not tendered), only the first is
			// collected.
			if (isTender && !isInvalid) {
				if (supplierIdMap.get(sectionName) == null) {
					List<DynamicObject> suppliers = new ArrayList<>();
					suppliers.add(openSupplier);
					supplierIdMap.put(sectionName, suppliers);
				} else {
					supplierIdMap.get(sectionName).add(openSupplier);
				}
				
				// 创建行记录，添加到标段分录项
				if (sectionRow != null && supplierEntry != null) {
					DynamicObject supplier = supplierEntry.addNew();
					if (openSupplier != null && supplier != null) {
						setEntryRowData(openSupplier, supplier);
					}
				}
			}
			
		}
		
	}

    /**
     * 设置供应商分录参数
     * @param openSupplier 开标一览供应商分录DynamicObject
     * @param supplier 淘汰单标段行下供应商分录DynamicObject
     */
	protected void setEntryRowData(DynamicObject openSupplier, DynamicObject supplier) {
		// Copies one bid-open supplier row into a bill supplier row field by field. Both
		// setEntryRowData callers hand it a supplier that is still valid in the bid-open.
		supplier.set("supplier", openSupplier.get("supplier"));
		supplier.set("supplier_dark", openSupplier.get("darksuppliername"));
		supplier.set("suppliercontact", openSupplier.get("suppliercontact"));
		supplier.set("contactphone", openSupplier.get("contactphone"));
		supplier.set("supplier_deposittype", openSupplier.get("supplier_deposittype"));
		supplier.set("supplier_deposit", openSupplier.get("supplier_deposit"));
		supplier.set("supplier_istender", openSupplier.get("supplier_istender"));
		supplier.set("supplier_tenderdate", openSupplier.get("supplier_tenderdate"));
		// This is always set to TRUE rather than copied, so every row placed on this bill is
		// marked as eliminated.
		supplier.set("supplier_isinvalid", Boolean.TRUE);
		supplier.set("supplier_invalidreason", openSupplier.get("supplier_invalidreason"));
		supplier.set("supplier_manager", openSupplier.get("supplier_manager"));
		supplier.set("supplier_workday", openSupplier.get("supplier_workday"));
		// 技术附件
		copyAttach(supplier.getDynamicObjectCollection("supplier_techattach"),
				openSupplier.getDynamicObjectCollection("supplier_techattach"));
		// 商务附件
		copyAttach(supplier.getDynamicObjectCollection("supplier_comattach"),
				openSupplier.getDynamicObjectCollection("supplier_comattach"));
		// 投标人要求
		copyAttach(supplier.getDynamicObjectCollection("supplier_tenattach"),
				openSupplier.getDynamicObjectCollection("supplier_tenattach"));
		// 其它附件
		copyAttach(supplier.getDynamicObjectCollection("supplier_otherattach"),
				openSupplier.getDynamicObjectCollection("supplier_otherattach"));
		supplier.set("supplier_tenderprice", openSupplier.get("supplier_tenderprice"));
		BigDecimal taxtRate = openSupplier.getBigDecimal("supplier_taxrate");
		// The source rate is scaled by 100, so 0.13 becomes 13.00. A null rate becomes zero.
		supplier.set("supplier_taxrate", taxtRate == null ? BigDecimal.ZERO : taxtRate.multiply(new BigDecimal(100)));
		supplier.set("supplier_pricevat", openSupplier.get("supplier_pricevat"));
		supplier.set("supplier_exceptvat", openSupplier.get("supplier_exceptvat"));
		supplier.set("purdetail", openSupplier.get("purdetail"));
		supplier.set("supplier_illustration", openSupplier.get("supplier_illustration"));

		supplier.set("supplier_comment", openSupplier.get("supplier_comment"));
		supplier.set("supplier_revokebidnumber", openSupplier.get("supplier_revokebidnumber"));
		//是否撤回标书
		supplier.set("supplier_isfrombackbid", openSupplier.get("supplier_isfrombackbid"));
		supplier.set("isnew", openSupplier.get("isnew"));
	}

	/**
	 * Appends one row to the target for each source attachment and sets only fbasedataid on it.
	 * Rows already in the target are kept, and an empty source adds nothing.
	 */
	protected void copyAttach(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {
		oldAttachFiles.stream().forEach(item -> {
			DynamicObject inviteAttach = newAttachFiles.addNew();
			inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		// The operation source is cast to FormOperate to read its key, and only save and submit
		// are checked.
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The tendered-supplier map is rebuilt from the bid-open each time, so the check
            // always compares against its current state.
            Map<String, List<DynamicObject>> supplierIdMap =
                    createEntryData(dataEntity.getLong("bidopenid"), Boolean.FALSE);
            // 校验是否全是淘汰的供应商
            checkIsInvalidAllSupplier(dataEntity, supplierIdMap, args);
		}
		super.beforeDoOperation(args);
	}

    /**
     * 校验是否全是淘汰的供应商
     * @param dataEntity
     * @param supplierIdMap
     * @param args
     */
    protected void checkIsInvalidAllSupplier(DynamicObject dataEntity, Map<String, List<DynamicObject>> supplierIdMap,
                                             BeforeDoOperationEventArgs args) {
        // For each bill section, the bill's supplier rows are matched by supplier pk to that
        // section's tendered list, and the matches are removed. If nothing is left, every tendered
        // supplier would be eliminated, so the operation is cancelled. For example, with A and B
        // tendered: bill rows A and B empty the list and cancel the save, while a single row A
        // leaves B and passes. The matched list is created once for all sections.
        List<DynamicObject> curInvalidSupplier = new ArrayList<>(16);
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < sectionEntry.size(); i++) {
            DynamicObject section = sectionEntry.get(i);
            String sectionName = section.getString("sectionname");
            List<DynamicObject> suppliers = supplierIdMap.get(sectionName);

            if (suppliers == null) {
                continue;
            }

            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(s -> {
                DynamicObject supplier = s.getDynamicObject("supplier");
                // Every bill supplier row must have a supplier set, and its pk is cast to Long.
                long supplierId = (Long) supplier.getPkValue();
                suppliers.forEach(u -> {
                    DynamicObject openSupplier =  u.getDynamicObject("supplier");
                    long openSupplierId = (Long) openSupplier.getPkValue();
                    if (supplierId == openSupplierId) {
                        curInvalidSupplier.add(u);
                    }
                });
            });
            // A section with no eliminated rows yet needs no check; the later sections still do.
            if (curInvalidSupplier.size() == 0) {
                continue;
            }
            // 剔除于供应商淘汰单中已淘汰的供应商
            for (DynamicObject cur : curInvalidSupplier) {
                // Removing a match that is not in this section's list leaves the list unchanged.
                suppliers.remove(cur);
            }
            if (suppliers.size() == 0) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s: 不允许淘汰全部供应商。", "BidSupplierInvalEdit_0",
                                "scm-bid-formplugin"), sectionName));
                // Cancelling stops the save or submit, and returning ends the check at the first
                // failing section, so only one tip is shown.
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Both add operations need a focused section row before their picker opens.
        if ("addsupplier".equals(operateKey)) {
            // 检查是否选中标段
            if (checkFocusRow()) {
                openBdSupplerF7List();
            }
        } else if ("addsupplier_dark".equals(operateKey)) {
            // 检查是否选中标段
            if (checkFocusRow()) {
                openDarkSupplierF7List();
            }
        }
    }

    /**
     * 检查是否选择了标段
     * @return
     */
    public boolean checkFocusRow() {
        EntryGrid grid = this.getControl("bidsection");
        // getFocusRow gives a negative value when no section row is focused, and that case is
        // reported and refused.
        int focusRow = grid.getEntryState().getFocusRow();
        if (focusRow < 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择标段。",
                            "BidSupplierInvalEdit_1", "scm-bid-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 打开暗标供应商F7列表
     */
    public void openDarkSupplierF7List() {
        EntryGrid grid = this.getControl("bidsection");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        // getSectionName is called here after checkFocusRow has already passed.
        String sectionName = getSectionName(grid, sectionEntry);
        Long openId = dataEntity.getLong("bidopenid");
        Map<String, List<DynamicObject>> supplierIdMap =
                createEntryData(dataEntity.getLong("bidopenid"), Boolean.FALSE);
        // A null section name, or a section with no tendered suppliers, gives an empty candidate
        // list.
        List<DynamicObject> suppliers = sectionName == null ? new ArrayList<>() : supplierIdMap.get(sectionName);
        // Candidate ids are passed as a list of supplier pks, as the dark supplier picker reads them;
        // an unknown section passes an empty list.
        List<Object> supplierIds = (suppliers == null ? new ArrayList<>() :
                suppliers.stream().map(e -> e.getDynamicObject("supplier").getPkValue()).collect(Collectors.toList()));
        // 打开暗标供应商列表
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bid_selectsupplier_dark");
        showParameter.setCustomParam("sectionName", sectionName);
        // 可选的供应商范围
        showParameter.setCustomParam("supplierIds", supplierIds);
        showParameter.setCustomParam("openId", openId);
        showParameter.setCustomParam("appId", getAppId());
        // The picker opens modally, and the "dark" action id routes its result to the dark branch
        // of closedCallBack.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dark");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    protected String getSupplierBaseBill() {
        // The "bid" app picks from bd_supplier and every other app from resm_supplier_f7.
        // updateSupplierEntry loads returned ids from the same entity.
        return "bid".equals(getAppId()) ? BD_SUPPLIER : "resm_supplier_f7";
    }

    // 打开供应商基础资料列表
	protected void openBdSupplerF7List() {
        EntryGrid grid = this.getControl("bidsection");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        String sectionName = getSectionName(grid, sectionEntry);
        List<Long> exsitSupplier = curExsitSupplier(sectionName);
		ListShowParameter supplierList = ShowFormHelper.createShowListForm(
				getSupplierBaseBill(), true);
		supplierList.setShowUsed(true);
		supplierList.setShowQuickFilter(false);
		supplierList.setShowFilter(false);
		// The list's own filter collection is read here, and filters added to it limit which rows
		// the list shows.
		List<QFilter> listFilterParameter = supplierList.getListFilterParameter().getQFilters();
        Map<String, List<DynamicObject>> supplierIdMap =
                createEntryData(dataEntity.getLong("bidopenid"), Boolean.FALSE);
        List<DynamicObject> suppliers = sectionName == null ? new ArrayList<>() : supplierIdMap.get(sectionName);
        List<Long> supplierId = (suppliers == null ? new ArrayList<>() :
                suppliers.stream().map(e -> (Long) e.getDynamicObject("supplier").getPkValue()).collect(Collectors.toList()));
		
		// The list shows only suppliers who tendered in this section and are not already on it.
		// For example, with A, B and C tendered and A on the bill, B and C are shown.
		listFilterParameter.add(new QFilter("id", "in", supplierId));
		listFilterParameter.add(new QFilter("id", "not in", exsitSupplier));
		CloseCallBack closeCallBack = new CloseCallBack(this, BD_SUPPLIER);
		supplierList.setCloseCallBack(closeCallBack);
		this.getView().showForm(supplierList);
	}

    /**
     * 获取标段名称
     * @param grid
     * @param sectionEntry
     * @return
     */
    protected String getSectionName(EntryGrid grid, DynamicObjectCollection sectionEntry) {
        String sectionName = null;
        // With a single section, its name is used whatever the focus is. Otherwise the focused row
        // is used, which needs a valid focus index or get throws.
        if (sectionEntry.size() == 1) {
            sectionName = sectionEntry.get(0).getString("sectionname");
        } else {
            int focusRow = grid.getEntryState().getFocusRow();
            sectionName = sectionEntry.get(focusRow).getString("sectionname");
        }
        return sectionName;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // Results are routed by the action id given to each CloseCallBack, and a null or empty
        // selection adds nothing.
        if (BD_SUPPLIER.equals(actionId)) {
            final ListSelectedRowCollection selectedRowColl = (ListSelectedRowCollection) returnData;
            if (selectedRowColl != null && selectedRowColl.size() > 0) {
                // The list result gives the primary keys of the chosen supplier base records.
                Object[] selectedRowIds = selectedRowColl.getPrimaryKeyValues();
                if (selectedRowIds != null) {
                    updateSupplierEntry(selectedRowIds);

                }
            }
            // 暗标供应商返回所选的一行DynamicObject
        } else if ("dark".equals(actionId)) {
            List<DynamicObject> selectedRowList =
                    returnData == null ? null : Collections.singletonList((DynamicObject) returnData);
            if (selectedRowList != null && selectedRowList.size() > 0) {
                // The dark-bid picker returns the chosen row, carrying the supplier id in the
                // supplierid field rather than a list primary key.
                Object[] selectedRowIds = selectedRowList.stream().map(row -> row.getLong("supplierid")).toArray();
                if (selectedRowIds != null) {
                    updateSupplierEntry(selectedRowIds);

                }
            }
        }
    }

    /**
     * 根据选中的ids更新视图
     * @param selectedRowIds
     */
    protected void updateSupplierEntry(Object[] selectedRowIds) {
        // The chosen ids are loaded from the supplier base entity, and only ids that exist there
        // are processed.
        DynamicObject[] bdSuppliers =
                BusinessDataServiceHelper.load(getSupplierBaseBill(), "id",
                        new QFilter[] {new QFilter("id", "in", selectedRowIds)});
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long openId = dataEntity.getLong("bidopenid");
        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        EntryGrid grid = this.getControl("bidsection");
        // New rows go to the supplier entry of the focused section row.
        int focusRow = grid.getEntryState().getFocusRow();
        DynamicObjectCollection supplierEntry =
                sectionEntry.get(focusRow).getDynamicObjectCollection("supplierentry");
        String sectionName = getSectionName(grid, sectionEntry);

        // Maps each tendered supplier's pk to its bid-open row, so a selected id finds its source
        // row in one lookup.
        Map<Object, DynamicObject> supplierMap = new HashMap<>(16);

        Map<String, List<DynamicObject>> supplierIdMap = createEntryData(openId, false);
        List<DynamicObject> suppliers = sectionName == null ? new ArrayList<>() : supplierIdMap.get(sectionName);
        for (DynamicObject supplier : suppliers) {
            supplierMap.put(supplier.getDynamicObject("supplier").getPkValue(), supplier);
        }
        // A selected supplier that did not tender in this section is skipped. For example, if B
        // and X are selected and A and B tendered, only B is added.
        for (int i = 0; i < bdSuppliers.length; i++) {
            Object bdSupplierPk = bdSuppliers[i].getPkValue();
            DynamicObject entry = supplierMap.get(bdSupplierPk);
            if (entry != null) {
                DynamicObject supplierEntryRow = supplierEntry.addNew();
                setEntryRowData(entry, supplierEntryRow);
            }
        }
        // The supplier grid is refreshed so the rows appended to the model show up.
        this.getView().updateView("supplierentry");
    }

    /**
     * Collects the supplier pks already on every section row with the given name. sectionName must
     * be non-null, because equals is called on it.
     */
    protected List<Long> curExsitSupplier(String sectionName) {
		DynamicObjectCollection sectionEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(
				"bidsection");
		List<Long> ids = new ArrayList<>();
        sectionEntry.forEach(e -> {
			String sectionname = e.getString("sectionname");
			if (!sectionName.equals(sectionname)) {
				return;
			}
			DynamicObjectCollection supplierEntry = e.getDynamicObjectCollection("supplierentry");
			List<Long> id =
                    supplierEntry.stream().map(r -> (Long) r.getDynamicObject("supplier").getPkValue()).collect(Collectors.toList());
			ids.addAll(id);
		});
		return ids;
	}
	
	@Override
	public void cellClick(CellClickEvent paramCellClickEvent) {
		String itemName = paramCellClickEvent.getFieldKey();
		// Only clicks on the purdetail column open the quote detail; every other cell is ignored.
		if ("purdetail".equals(itemName)) {
			
			Long id = (Long) this.getModel().getValue("bidopenid");
			// The full bid-open and its project are loaded to supply the section details and the
			// project flags passed to the detail page.
			DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(id, getAppId() + "_bidopen");
			
			// 获取项目对象
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
					bidopen.getDynamicObject("bidproject").getPkValue(), getAppId() + "_project");
			int bidType = bidProject.getInt("bidtype");
			boolean isratebidding = bidProject.getBoolean("isratebidding");
            
			// 获取所点击的供应商
			EntryGrid grid = (EntryGrid) paramCellClickEvent.getSource();
			IEntryOperate operate = grid.getModel();
			int row = paramCellClickEvent.getRow();
			// The clicked row is read from the grid that raised the event, and its supplier id
			// string is used to filter the quote details.
			DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
			String supplierid ="";
			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			supplierid = supplier.getString("id");
			Object isNew  = supplierEntry.get("isnew");
			// 获取当前所在的供应商明细分录行
			IEntryOperate operation = this.getModel();
			operation.setEntryCurrentRowIndex("bidsection", this.getModel().getEntryCurrentRowIndex("bidsection"));
			int currentSupplierIndex = operation.getEntryCurrentRowIndex("supplierentry");
			
			// 获取当前所在标段对应的id，名称
			EntryGrid sectionGrid = (EntryGrid) this.getView().getControl("bidsection");
			IEntryOperate sectionOperate = sectionGrid.getModel();
			String sectionId ="";
			int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
			DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
			String name = sectionEntry.getString("sectionname");
			DynamicObjectCollection openSection = bidopen.getDynamicObjectCollection("bidsection");
			DynamicObject openSectionRow = null;
			// Bid-open sections are matched to the current bill section by name, and the last
			// match wins. If nothing matches, sectionId stays empty and openSectionRow stays null.
			for (DynamicObject section:openSection) {
				String openName = section.getString("sectionname");
				if (openName.equals(name)) {
					sectionId = String.valueOf(section.getPkValue());
					openSectionRow = section;
				}
			}

			// 供应商清单明细分录
			DynamicObjectCollection purAllDetails = new DynamicObjectCollection();

			if ((openSectionRow) != null) {
				purAllDetails = openSectionRow.getDynamicObjectCollection("supplierdetail");
			}

			// 过滤出当前点击供应商
			MainEntityType bidOpenType =  EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant(
					"bidopen", this.getClass()));
			EntityType supplierDetailType = bidOpenType.getAllEntities().get("supplierdetail");
			// The filtered collection uses the supplierdetail entity type of the bid-open metadata
			// and is parented to the matched section row.
			DynamicObjectCollection purDetails = new DynamicObjectCollection(supplierDetailType, openSectionRow);
			for (DynamicObject purDetail : purAllDetails) {
				DynamicObject pursupplierOb = purDetail.getDynamicObject("pursupplier");
				// Keeps only detail rows whose pursupplier id equals the clicked supplier's id;
				// rows with no pursupplier are skipped.
				if ((pursupplierOb != null) && StringUtils.equals(supplierid,
						pursupplierOb.getString("id"))) {
					purDetails.add(purDetail);
				}
			}

			// 打开供应商报价明细页面
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);

			// 系统参数启用时只能查看
			String appId = this.getAppId();
			// When the root-org system parameter "enable" is on, the detail page is view-only.
			// Otherwise it takes this form's status only while the bid-open status is A or D.
			boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
			if (enable){
				para.setStatus(OperationStatus.VIEW);
			}else {
				//判断当前单据状态,如果不是A或D状态,不可编辑
				String billStatus = bidopen.getString("billStatus");
				if (billStatus.equals("A")||billStatus.equals("D")){
					para.setStatus(this.getView().getFormShowParameter().getStatus());
				}else {
					para.setStatus(OperationStatus.VIEW);
				}

			}
			
			// The detail form id is app-prefixed, like the other entity names.
			para.setFormId(this.getAppId() + "_bidopen_purdetail");

			// 传递组装的供应商明细
			para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));// 获取标段索引
			para.setCustomParam("billStatus", bidopen.getString("billstatus"));
			para.setCustomParam("supplierid", supplierid);
			para.setCustomParam("sectionId", sectionId);
			para.setCustomParam("purDetails", purDetails);
			para.setCustomParam("bidType", bidType);
			para.setCustomParam("isratebidding", isratebidding);
			para.setCustomParam("isMaterialpur", bidProject.getBoolean("ismaterialpur"));
			// 回传时,确定修改的供应商
			para.setCustomParam("currentSupplierIndex", currentSupplierIndex);
			para.setCustomParam("isNew", isNew);
			para.setCustomParam("bidOpenId", id);
			para.setCustomParam("sectionName", name);
			this.getView().showForm(para);
		}
	}
	
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}
	
	/**
	 * The app id comes from the model's entity type metadata and prefixes every entity and form
	 * name used here.
	 */
	private String getAppId() {
		return this.getModel().getDataEntityType().getAppId();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering on the supplier grid is what makes cellClick fire for its cells.
		EntryGrid entryGrid = this.getView().getControl("supplierentry");
		entryGrid.addCellClickListener(this);
	}

}
