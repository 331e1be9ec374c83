/*
 * Backs a child form that edits one supplier's final and back purchase detail rows for one section
 * row of a parent decision bill, which it finds through the entryCurrentRowIndex custom parameter.
 * Before binding, when the parent is a decision form, it copies that supplier's rows from the
 * parent section into its own two entries. Edits to price, amount or tax rate then recompute the
 * tax and tax-exclusive amounts on the same row. The callbacksave operation checks bill status,
 * then quantities against the bid project, then amounts against maps passed in by the opener, and
 * finally hands all rows back to the parent and closes the form. The addnew operation opens a
 * modal picker listing parent rows not yet present and appends the rows it returns, and almost
 * every step reads custom parameters such as supplierid, sectionId, bidType and isMaterialpur.
 */
package kd.scm.bid.formplugin.bill.ext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 标准招标定标采购明细分录界面插件
 */
public class BidDecisionPurDetailEditExt extends AbstractFormPlugin implements SetFilterListener {

	/**
	 * Keys copied one to one from a parent final-detail row into a new row of this form's
	 * supfinaldetail entry when the parent bill's app id is not rebm; each key must exist on both
	 * sides because the same name is used for reading and for writing.
	 */
	String[] supfinalDetails = new String[] {"lpurentrycontent", "lpurentryproject", "lmaterialid", "lmaterialdes",
			"lqty",
			"linclutaxprice", "linclutaxamount",

			"lbd_taxrate","ltaxrate",
			"ltaxamount", "lexcepttaxamount", "lcostrate" };

	/**
	 * Final-detail keys used when the parent bill's app id is rebm; compared with supfinalDetails,
	 * this list also carries lresourceitem.
	 */
	String[] rebmfinalDetails = new String[] { "lpurentrycontent", "lpurentryproject", "lmaterialid", "lresourceitem",
			"lmaterialdes", "lqty",
			"linclutaxprice", "linclutaxamount", "ltaxrate", "ltaxamount",
			"lexcepttaxamount", "lcostrate","lbd_taxrate",};

	/**
	 * Back-detail keys copied into this form's supbackdetail entry when the parent bill's app id
	 * is not rebm, read and written under the same names.
	 */
	String[] supbackDetails = new String[] { "purentrycontent", "purentryproject", "materialid", "materialdes", "qty",
			"inclutaxprice", "inclutaxamount",

			"bd_taxrate", "taxrate", 
			"taxamount", "excepttaxamount", "costrate" };

	/**
	 * Back-detail keys for the rebm app id; this list adds resourceitem to the supbackdetail set.
	 */
	String[] rebmbackDetails = new String[] { "purentrycontent", "purentryproject", "resourceitem", "materialid",
			"materialdes", "qty", "inclutaxprice", "inclutaxamount",
			"taxrate", "taxamount",
			"excepttaxamount", "costrate","bd_taxrate", };
	

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes this plugin the filter listener of the billlistap list, so setFilter can narrow
        // that list to the current project, section and supplier.
        registerBill();
    }
    @Override
    public void initialize() {
        super.initialize();

        // The page-cache flag lets this second registration run only while the flag is still
        // missing, that is on the first initialize for this page cache; after that the flag holds
        // "1" and the block is skipped.
        String regiestFlag = this.getView().getPageCache().get("regiestFlag");
        if(null == regiestFlag)
        { 
        	registerBill();
        	this.getView().getPageCache().put("regiestFlag", "1");
        }
    }
    private void registerBill() {
        // The control under billlistap must be a BillList, or the cast fails.
        BillList gradeBillList = (BillList) this.getControl("billlistap");
        gradeBillList.addSetFilterListener(this); 
    }
	@Override
	public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the EDIT status shows callbacksave and enables addnew and delete; any other status
        // disables them and also hides the baritemap toolbar.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String billStatus = formShowParameter.getStatus().toString();
        if ("EDIT".equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, "callbacksave");
            this.getView().setEnable(Boolean.TRUE, "addnew");
            this.getView().setEnable(Boolean.TRUE, "delete");
        } else {
            this.getView().setVisible(Boolean.FALSE, "callbacksave");
            this.getView().setEnable(Boolean.FALSE, "addnew");
            this.getView().setEnable(Boolean.FALSE, "delete");
	       this.getView().setVisible(Boolean.FALSE, "baritemap");
        }

		// The parent form id decides whether rows are copied; the two winning forms are folded
		// into their decision form ids so the comparison below treats them the same way.
		String parentFormId = formShowParameter.getParentFormId();
	    //转单流程时，父页面父标识时为winning,只用在定标单进行额外处理
		if("bid_decisionwinning".equals(parentFormId))
			parentFormId = "bid_decision";
		else if("rebm_decisionwinning".equals(parentFormId)) 
			parentFormId = "rebm_decision";
		
	    //只用在定标单进行额外处理
        if (!StringUtils.equals(FormTypeConstants.getFormConstant("decision", this.getClass()), parentFormId)) {
			// Any parent other than the decision form configured for this class leaves both
			// entries as loaded, with nothing copied from a parent row.
			return;
		}

		// entryCurrentRowIndex must be present, because unboxing a null custom parameter into int
		// throws NullPointerException; it picks the parent bidsection row whose detail collections
		// are copied.
		int entryCurrentRowIndex = (int) formShowParameter.getCustomParam("entryCurrentRowIndex");

        //取父界面分录部分
        DynamicObject currencySection = this.getView().getParentView().getModel()
                .getEntryRowEntity("bidsection", entryCurrentRowIndex);
		// supplierid is compared as text with each parent row's supplier primary key, so it must
		// hold the key's decimal form, for example "100" for key 100.
		String supplierid = (String) formShowParameter.getCustomParam("supplierid");
		String sectionId = (String) formShowParameter.getCustomParam("sectionId");
		DynamicObjectCollection finalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");
		DynamicObjectCollection backPurDetails = currencySection.getDynamicObjectCollection("supbackdetail");
		// getDataEntity(true) gives this form's full data entity; its two collections are cleared
		// and refilled by the two create methods below.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection backFinalDetail = dataEntity.getDynamicObjectCollection("supbackdetail");
		DynamicObjectCollection supFinalDetail = dataEntity.getDynamicObjectCollection("supfinaldetail");
		// Final rows are rebuilt before back rows; the two calls share no state, each working on
		// its own source and target collection.
		this.createFinalPurDetailEntry(supplierid, sectionId, finalPurDetails, supFinalDetail);
		this.createBackPurDetailEntry(supplierid, sectionId,backPurDetails,backFinalDetail);
		
	}
	
	/**
	 * 过滤供应商自己的报名单
	 */
	@Override
	public  void setFilter(SetFilterEvent setFilterEvent)
    {
        BillList billList = (BillList) setFilterEvent.getSource();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // bidprojectid must be a Long, and sectionName and supplierid strings, as set by the
        // opening form; the three values become equality filters on bidproject, sectionname and
        // supplier.
        Long bidproject = (Long) formShowParameter.getCustomParam("bidprojectid");
		String sectionName = (String) formShowParameter.getCustomParam("sectionName");
		String supplier = (String) formShowParameter.getCustomParam("supplierid");

        QFilter projectqfilter = new QFilter("bidproject","=",bidproject);
        QFilter sectionfilter = new QFilter("sectionname","=",sectionName);
        // The supplier filter parses supplierid as a long, so a null or non-numeric value throws
        // NumberFormatException.
        QFilter supplierfilter = new QFilter("supplier","=",Long.parseLong(supplier));

        List<QFilter> qFilters=setFilterEvent.getQFilters();
        qFilters.add(projectqfilter);
        qFilters.add(sectionfilter);
        qFilters.add(supplierfilter);
     
    }

	
	/**
	 * Rebuilds this form's back-detail entry from the parent section's back-detail rows. Only rows
	 * whose pursupplier key matches supplierid are kept, and each kept row also gets the section
	 * id and the supplier object.
	 */
	protected void createBackPurDetailEntry(String supplierid, String sectionId, DynamicObjectCollection backPurDetails,
			DynamicObjectCollection backFinalDetail) {
		// Clearing first keeps repeated binds from stacking duplicate rows; an empty source leaves
		// the entry empty.
		backFinalDetail.clear();
		for (DynamicObject backPurDetail : backPurDetails) {
			DynamicObject backCurrencySupplier = backPurDetail.getDynamicObject("pursupplier");
			// 供应商过滤
			if (StringUtils.equals(supplierid, backCurrencySupplier.getPkValue().toString())) {
				DynamicObject backFinalDetailModel = backFinalDetail.addNew();
				// Back rows store the section under sectionId, while final rows use lsectionId.
				backFinalDetailModel.set("sectionId", sectionId);
				backFinalDetailModel.set("pursupplier", backCurrencySupplier);
				String[] details=null;
				// The parent bill's app id picks the key list: rebm adds resourceitem, and any
				// other id uses supbackDetails.
				if(StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
					details=rebmbackDetails;
				}else {
					details=supbackDetails;
				}
				for (String key : details) {
					backFinalDetailModel.set(key, backPurDetail.get(key));
				}
			}
		}
	}

	/**
	 * Does the same rebuild as createBackPurDetailEntry for the final-detail entry, using the
	 * l-prefixed fields and also skipping parent rows flagged isdelinsonpage.
	 */
	protected void createFinalPurDetailEntry(String supplierid, String sectionId,
			DynamicObjectCollection finalPurDetails, DynamicObjectCollection supFinalDetail) {
		supFinalDetail.clear();
		for (DynamicObject finalPurDetail : finalPurDetails) {
			DynamicObject finalCurrencySupplier = finalPurDetail.getDynamicObject("lpursupplier");
			// 供应商过滤
			if (StringUtils.equals(supplierid, finalCurrencySupplier.getPkValue().toString())) {
				// Parent rows marked isdelinsonpage are left out, so rows removed on the page do
				// not come back when this form binds again.
				boolean isdelinsonpage = finalPurDetail.getBoolean("isdelinsonpage");
				// 页面已经被删除删除
				if(isdelinsonpage) continue;
				
				DynamicObject supFinalDetailModel = supFinalDetail.addNew();
				supFinalDetailModel.set("lsectionId", sectionId);
				supFinalDetailModel.set("lpursupplier", finalCurrencySupplier);
				String[] details=null;
				if(StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
					details=rebmfinalDetails;
				}else {
					details=supfinalDetails;
				}
				for (String key : details) {
					supFinalDetailModel.set(key, finalPurDetail.get(key));
				}
			}
		}
	}

	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
		// callbacksave runs three checks in order: bill status, quantity against the project, then
		// amounts. A failed status or quantity check cancels the operation and stops there.
		if (StringUtils.equals(operateKey, "callbacksave")) {
            // A null id or a numeric id of 0 means the decision bill is not saved yet, so nothing
            // is loaded and the status check is skipped; any other id loads the bill under the
            // decision form id for this class.
            final Object id = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject bidDecision = null;
            if (id != null && !(id instanceof Number && ((Number) id).longValue() == 0L)) {
                // 修改
                bidDecision = BusinessDataServiceHelper.loadSingle(id,
                        FormTypeConstants.getFormConstant("decision", this.getClass()));
                // 如果单据被提交了不允许保存
                final String billstatus = bidDecision.getString("billstatus");
                // Only status A or D lets saving go on; any other status shows a notification and
                // cancels the operation. The loaded bill must exist, since billstatus is read
                // without a null check.
                if (!billstatus.equals("A") && !billstatus.equals("D")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前定标单据已被提交，不允许保存。", "BidDecisionPurDetailEditExt_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            // bidProjectId stays 0 when no bill was loaded or the bill has no bidproject, and
            // checkMaterialNumber returns an empty message for 0.
            Long bidProjectId = 0L;
            if (bidDecision != null && bidDecision.getDynamicObject("bidproject") != null)
                bidProjectId = bidDecision.getDynamicObject("bidproject").getLong("id");

            // The parent's app id is read once here; for rebm the amount check below also keys on
            // the resource item.
            String appId = getView().getParentView().getModel().getDataEntityType().getAppId();
            // 校验最终报价明细数量不大于项目标段明细数量
            String checkMessage = checkMaterialNumber(bidProjectId);
            // A non-empty message from the quantity check cancels the operation before any amount
            // check runs.
            if (!StringUtils.isEmpty(checkMessage)) {
            	this.getView().showTipNotification(checkMessage);
                args.setCancel(true);
                return;
            }
			
            // amountMap comes from the opener and holds two maps with the same keys, controlamount
            // and finalauditamount. When the parameter is absent, no amount check runs and
            // returnDataToParent is not called from this method.
            final Map<String, Map<String, BigDecimal>> amountMap = (Map<String, Map<String, BigDecimal>>) this.getView().getFormShowParameter()
                    .getCustomParam("amountMap");
            if (null != amountMap) {
                final DynamicObject purdetailmain = this.getModel().getDataEntity(true);
                final DynamicObjectCollection supfinaldetail = purdetailmain.getDynamicObjectCollection("supfinaldetail");
                final Map<String, BigDecimal> controlMap = amountMap.get("controlamount");
                final Map<String, BigDecimal> finalMap = amountMap.get("finalauditamount");

                final List<String> errorTips = new ArrayList<String>(16);
                // Each final row is checked on its own; every offending row adds one message to
                // errorTips with its one-based row number.
                for (int i = 0; i < supfinaldetail.size(); i++) {
                    final DynamicObject entry = supfinaldetail.get(i);
                    final String lsectionid = entry.getString("lsectionid");
                    String lpurentrycontent = null;
                    // Blank content stays null, so it shows as the text null inside the key built
                    // below; the same holds for lmaterialdes.
                    if (StringUtils.isNotBlank(entry.getString("lpurentrycontent"))) {
                        lpurentrycontent = entry.getString("lpurentrycontent");
                    }
                    // lpursupplier must be set on every row, since its primary key is read without
                    // a null check.
                    final Object lpursupplier = entry.getDynamicObject("lpursupplier").getPkValue();
                    final BigDecimal linclutaxamount = entry.getBigDecimal("linclutaxamount");

                    final DynamicObject lpurentryproject = entry.getDynamicObject("lpurentryproject");
                    String projectId = null;
                    if (lpurentryproject != null)
                        projectId = lpurentryproject.getString("id");
                    final DynamicObject lmaterialid = entry.getDynamicObject("lmaterialid");
                    String materialId = null;
                    if (lmaterialid != null)
                        materialId = lmaterialid.getString("id");
                    String resourceItemId = null;
                    // 工程取资源
                    if ("rebm".equals(appId)) {
                        DynamicObject lResourceItem = entry.getDynamicObject("lresourceitem");
                        if (lResourceItem != null) {
                            resourceItemId = lResourceItem.getString("id");
                        }
                    }
                    String lMaterialdes = null;
                    if (StringUtils.isNotBlank(entry.getString("lmaterialdes"))) {
                        lMaterialdes = entry.getString("lmaterialdes");
                    }

                    // If either map is missing, the row is skipped. With a missing map no row can
                    // add a tip, so the save goes straight to returnDataToParent.
                    if (controlMap == null || finalMap == null)
                        continue;

                    // The key is a plain concatenation of seven parts, with null parts written as
                    // the text null. Example: section S1, supplier key 100, no content, project 7,
                    // material 9, no resource item and no description give S1100null79nullnull.
                    // The opener must build the amountMap keys the same way for a lookup to hit.
                    final String key = String.format("%s%s%s%s%s%s%s", lsectionid, lpursupplier, lpurentrycontent, projectId,
                            materialId, resourceItemId, lMaterialdes);
                    BigDecimal botcontrolamount = controlMap.get(key);
                    BigDecimal finalauditamount = finalMap.get(key);

                    // 标识是否存在
                    boolean isBotControl = false;
                    boolean isFinal = false;
                    // A missing amount is flagged and then treated as zero, so the flags, not the
                    // value, tell whether an amount was given; a given zero still counts as
                    // present.
                    if (finalauditamount == null) {
                        isFinal = true;
                        finalauditamount = BigDecimal.ZERO;// 为防等0的值被当成无值，此处置为零
                    }

                    if (botcontrolamount == null) {
                        isBotControl = true;
                        botcontrolamount = BigDecimal.ZERO;
                    }

                    // Rows where both amounts are zero or missing are not checked. Example: final
                    // audit 100, control 80, row amount 90. The first test fails because 90 is not
                    // above 100, the second fails too, and the third adds the control-amount
                    // message because 90 is above 80. With final audit given as 0 and control 80,
                    // an amount of 50 adds the final-audit message. linclutaxamount must not be
                    // null once a comparison is reached.
                    if (botcontrolamount.compareTo(BigDecimal.ZERO) != 0
                            || finalauditamount.compareTo(BigDecimal.ZERO) != 0) {
                        // 标底、采购控制金额都有值
                        if (!isBotControl && !isFinal && linclutaxamount.compareTo(finalauditamount) > 0
                                && linclutaxamount.compareTo(botcontrolamount) > 0) {
                            errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于采购控制金额、标底最终金额。", "BidDecisionPurDetailEditExt_1", "scm-bid-formplugin", new Object[0]),
                                    i + 1));
                            // 只有标底最终值
                        } else if (!isFinal && linclutaxamount.compareTo(finalauditamount) > 0) {
                        	errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于标底最终金额。", "BidDecisionPurDetailEditExt_2", "scm-bid-formplugin", new Object[0]),
                                    i + 1));
                            // 只有采购控制金额
                        } else if (!isBotControl && linclutaxamount.compareTo(botcontrolamount) > 0) {
                        	errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于采购控制金额。", "BidDecisionPurDetailEditExt_3", "scm-bid-formplugin", new Object[0]),
                                    i + 1));
                        }
                    }
                }

                // With no tips, the rows go back to the parent at once and no confirmation is
                // shown.
                if (errorTips.size() == 0) {
                    returnDataToParent();
                    return;
                }

                final StringBuilder sb = new StringBuilder();
                // A single tip is shown as it is; several tips are numbered 1、2、… each on its own
                // line, and the confirm question is appended in both cases.
                if (errorTips.size() == 1) {
                    sb.append(errorTips.get(0));
                } else {
                    int i = 0;
                    for (final String errorTip : errorTips) {
                        final String index = ++i + "、";
                        sb.append(index);
                        sb.append(errorTip);
                        sb.append("\r\n");
                    }
                }
                sb.append(ResManager.loadKDString("是否保存？", "BidDecisionPurDetailEditExt_4", "scm-bid-formplugin", new Object[0]));
                // confirmCallBack matches the callback id save to finish the save after the user
                // answers.
                final ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save", this);
                this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        } else if ("addnew".equals(operateKey)) {
			// addnew opens the picker for parent rows not yet in this form.
			openSupFinalDetailEdit();
			
		}

	}
 
	
    /**
     * Finds the parent section's final rows for this supplier that are not yet in this form and
     * opens the supfinaldetail picker modally with their ids. When none are left, it shows a tip
     * instead.
     */
    protected void openSupFinalDetailEdit() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        DynamicObjectCollection supFinalDetail = dataEntity.getDynamicObjectCollection("supfinaldetail");
        String supplierid = (String) formShowParameter.getCustomParam("supplierid");
        // Keys of the rows already in this form, built without row ids so they can be compared
        // with the id-free part of the parent keys.
        Set<String> detailEntrySet = currPurDetailEntrySet(supFinalDetail, supplierid, false);

        int entryCurrentRowIndex = (int) formShowParameter.getCustomParam("entryCurrentRowIndex");
        final DynamicObject currencySection = this.getView().getParentView().getModel()
                .getEntryRowEntity("bidsection", entryCurrentRowIndex);

        DynamicObjectCollection finalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");
        // needAddDetailEntryIds is null when the parent section has no final rows and empty when
        // every parent row is already present; both cases show the no-data tip.
        String needAddDetailEntryIds = getNeedAddDetailEntryIds(finalPurDetails, detailEntrySet, supplierid);

        if (needAddDetailEntryIds == null || needAddDetailEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可新增数据。", "BidDecisionPurDetailEditExt_5", "scm-bid-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("supfinaldetail", this.getClass()));
        // The picker receives the decision id, the ###-separated parent row ids, the section id
        // and the purchase-type flags from this form's own parameters.
        showParameter.setCustomParam("decisionId", formShowParameter.getCustomParam("id"));
        showParameter.setCustomParam("detailEntryIds", needAddDetailEntryIds);
        showParameter.setCustomParam("sectionId", formShowParameter.getCustomParam("sectionId"));
        showParameter.setCustomParam("isMaterialpur", formShowParameter.getCustomParam("isMaterialpur"));
        showParameter.setCustomParam("isratebidding", formShowParameter.getCustomParam("isratebidding"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id addnew routes the picker's return data to addNewEntryRow through
        // closedCallBack.
        final CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		
        String actionId = closedCallBackEvent.getActionId();
        // Only the addnew picker is handled. A null return, as when the picker closes without
        // returning data, changes nothing.
        if("addnew".equals(actionId)) {
            Object data = closedCallBackEvent.getReturnData();
            if(data==null) return;
            
            // The picker must return a map whose purDetailIds list holds parent row primary keys.
            Map<String, List<Object>> returnData = (Map<String, List<Object>>) data;
            addNewEntryRow(returnData); 
        }
	}

	
	/**
	 * Appends to this form's final entry a copy of each parent final row whose primary key is in
	 * purDetailIds, then refreshes the grid.
	 */
	protected void addNewEntryRow(Map<String, List<Object>> returnData) {
	    getView().getFormShowParameter().getServiceAppId();
        // contains compares with equals, so the ids must have the same type as the parent rows'
        // primary keys for a row to be picked up.
        List<Object> purDetailIds = returnData.get("purDetailIds");
        DynamicObjectCollection supfinaldetail = getModel().getDataEntity(true)
                .getDynamicObjectCollection("supfinaldetail");
        
        int entryCurrentRowIndex = (int) getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
        final DynamicObject currencySection = this.getView().getParentView().getModel()
                .getEntryRowEntity("bidsection", entryCurrentRowIndex);

        DynamicObjectCollection parentSupFinaldetail = currencySection.getDynamicObjectCollection("supfinaldetail");
        // Rows are appended in the parent section's order, not the order of purDetailIds; ids with
        // no matching parent row are ignored.
        parentSupFinaldetail.stream().filter(sup -> purDetailIds.contains(sup.getPkValue())).forEach(sup -> {
            DynamicObject entryRow = supfinaldetail.addNew();
            entryRow.set("lpurentrycontent", sup.get("lpurentrycontent"));
            entryRow.set("lpurentryproject", sup.get("lpurentryproject"));
            entryRow.set("lmaterialid", sup.get("lmaterialid"));
            // The section comes from this form's sectionId parameter rather than from the parent
            // row.
            entryRow.set("lsectionid", getView().getFormShowParameter().getCustomParam("sectionId"));
            entryRow.set("lpursupplier", sup.get("lpursupplier"));
            entryRow.set("lmaterialdes", sup.get("lmaterialdes"));

            entryRow.set("lqty", sup.get("lqty"));
            entryRow.set("linclutaxprice", sup.get("linclutaxprice"));
            entryRow.set("linclutaxamount", sup.get("linclutaxamount"));

            entryRow.set("lbd_taxrate", sup.get("lbd_taxrate"));
            entryRow.set("ltaxrate", sup.get("ltaxrate"));
            entryRow.set("ltaxamount", sup.get("ltaxamount"));
            entryRow.set("lexcepttaxamount", sup.get("lexcepttaxamount"));

            entryRow.set("lcostrate", sup.get("lcostrate"));
            // lresourceitem is copied only for the rebm app, which matches the key sets used on
            // bind.
            if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
                entryRow.set("lresourceitem", sup.get("lresourceitem"));
            }
		
        });
		
        // updateView makes the grid show the rows just added to the model data.
        this.getView().updateView("supfinaldetail");
	}
	
    /**
     * Returns the ids of this supplier's parent final rows whose key is not in detailEntrySet,
     * each followed by ###. For example, missing rows 11 and 12 give 11###12###, in HashSet order.
     * Returns null when the parent has no rows.
     */
    protected String getNeedAddDetailEntryIds(DynamicObjectCollection finalPurDetails, Set<String> detailEntrySet,
                                              String supplierid) {
        StringBuilder detailsEntryIds = new StringBuilder();
        if (finalPurDetails.size() == 0)
            return null;

        Set<String> decisionDetailEntrySet = currPurDetailEntrySet(finalPurDetails, supplierid, true);

        decisionDetailEntrySet.forEach(detail -> {
            // split[0] is the supplier-content-project-material key and split[1] is the parent row
            // id that currPurDetailEntrySet appended after @@@.
            String[] split = detail.split("@@@");
            if (!detailEntrySet.contains(split[0])) {
                detailsEntryIds.append(split[1]);
                detailsEntryIds.append("###");
            }
		});
        return detailsEntryIds.toString();
	}

    protected Set<String> currPurDetailEntrySet(DynamicObjectCollection supFinalDetail, String supplierid,
										boolean flag) {
		Set<String> entrySet = new HashSet<String>(16);
        // An empty collection returns an empty set, which makes every parent row count as missing.
        if (supFinalDetail.size() == 0)
            return entrySet;
		supFinalDetail.forEach(entry -> {
			DynamicObject lpursupplier = entry.getDynamicObject("lpursupplier");
            // Returning inside forEach only skips this row; rows with no supplier or another
            // supplier add no key.
            if (lpursupplier == null)
                return;
            if (!StringUtils.equals(supplierid, lpursupplier.getPkValue().toString()))// 过滤供应商
                return;

			// The description is not part of this key, so two rows that differ only in
			// lmaterialdes count as the same row when compared with the parent.
			String purentrycontent = entry.getString("lpurentrycontent");
			DynamicObject purentryproject = entry.getDynamicObject("lpurentryproject");
			DynamicObject materialid = entry.getDynamicObject("lmaterialid");

		StringBuilder sb = new StringBuilder();
		
			sb.append(supplierid);
			
        if (purentrycontent != null)
				sb.append(purentrycontent);
        if (purentryproject != null)
                sb.append(purentryproject.getPkValue());

        if (materialid != null)
				sb.append(materialid.getPkValue());
			
        if (flag) {
                String entryId = "@@@" + entry.getPkValue();// 标识物料明细id
				sb.append(entryId);
			}
			entrySet.add(sb.toString());
        });
        return entrySet;

	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
        ChangeData[] datas = e.getChangeSet();
        String keyname = e.getProperty().getName();
        // Only the first change in the set is used. Its row index selects the row for every read
        // and write below, for fields of both entries alike.
        ChangeData changedata = datas[0];
        int rowindex = changedata.getRowIndex();
        changedata.getOldValue();
        // 物料供货明细
        BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowindex) == null ? new BigDecimal(
                0) : (BigDecimal) getModel().getValue("qty", rowindex);
        BigDecimal taxrate = (BigDecimal) getModel().getValue("taxrate", rowindex) == null ? new BigDecimal(
                0) : (BigDecimal) getModel().getValue("taxrate", rowindex);
        BigDecimal inclutaxprice = (BigDecimal) getModel().getValue("inclutaxprice", rowindex) == null ? new BigDecimal(
                0) : (BigDecimal) getModel().getValue("inclutaxprice", rowindex);
        BigDecimal inclutaxamount = new BigDecimal(0);
        BigDecimal taxamount = new BigDecimal(0);
        BigDecimal excepttaxamount = new BigDecimal(0);
        // 最终报分录
        BigDecimal lqty = (BigDecimal) getModel().getValue("lqty", rowindex) == null ? new BigDecimal(
                0) : (BigDecimal) getModel().getValue("lqty", rowindex);
        BigDecimal ltaxrate = (BigDecimal) getModel().getValue("ltaxrate", rowindex) == null ? new BigDecimal(
                0) : (BigDecimal) getModel().getValue("ltaxrate", rowindex);
        BigDecimal linclutaxprice = (BigDecimal) getModel().getValue("linclutaxprice", rowindex) == null ? new BigDecimal(
                0) : (BigDecimal) getModel().getValue("linclutaxprice", rowindex);
        BigDecimal linclutaxamount = new BigDecimal(0);
        BigDecimal ltaxamount = new BigDecimal(0);
        BigDecimal lexcepttaxamount = new BigDecimal(0);
        // isMaterialpur and bidType must be present, because unboxing null throws
        // NullPointerException. isMaterialpur is tested first, so it takes priority over bidType
        // when choosing the branch.
        boolean isMaterialpur = (boolean) getView().getFormShowParameter().getCustomParam("isMaterialpur");// 是否物资

        int bidType = (int) getView().getFormShowParameter().getCustomParam("bidType");
        if (isMaterialpur) {
			if (keyname.equals("inclutaxprice")) {
                // In the material branch, a price change sets amount = qty × price; for example,
                // qty 2 and price 113 give 226.
                inclutaxamount = qty.multiply(inclutaxprice).setScale(10, RoundingMode.HALF_UP);
                this.getModel().setValue("inclutaxamount", inclutaxamount, rowindex);

                // The rate is entered as a percentage, so 13 becomes 0.13. Dividing by 100 always
                // terminates, so no rounding mode is needed.
                BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(taxrateRe);
                // Tax is split out of the tax-inclusive amount as amount × r / (1 + r), rounded
                // half-up to 2 places in this branch. At 13 percent, 226 × 0.13 / 1.13 = 26.00,
                // and the tax-exclusive amount is 200.00.
                taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 2, RoundingMode.HALF_UP);
                excepttaxamount = inclutaxamount.subtract(taxamount);

                this.getModel().setValue("taxamount", taxamount, rowindex);
                this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
            }
            // The final-quote fields follow the same formula using lqty, linclutaxprice and
            // ltaxrate.
            if (keyname.equals("linclutaxprice")) {
                linclutaxamount = lqty.multiply(linclutaxprice).setScale(10, RoundingMode.HALF_UP);
                this.getModel().setValue("linclutaxamount", linclutaxamount, rowindex);

                BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
                ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, RoundingMode.HALF_UP);
                lexcepttaxamount = linclutaxamount.subtract(ltaxamount);

                this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
                this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
            }
        } 
        else if(bidType == 2) {
            // For bidType 2, only the final-quote price is handled, and tax is kept to 10 decimal
            // places instead of 2.
            if (keyname.equals("linclutaxprice")) {
                linclutaxamount = lqty.multiply(linclutaxprice).setScale(10, RoundingMode.HALF_UP);
                this.getModel().setValue("linclutaxamount", linclutaxamount, rowindex);

                BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
                ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 10 , RoundingMode.HALF_UP);
                lexcepttaxamount = linclutaxamount.subtract(ltaxamount);

                this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
                this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
            }
        }
        else {
			// Otherwise the tax-inclusive amount is typed in directly, and only the tax and
			// tax-exclusive amounts are derived from it, to 10 places.
			if (keyname.equals("inclutaxamount")) {
                inclutaxamount = ((BigDecimal) getModel().getValue("inclutaxamount", rowindex)) == null ?
                        new BigDecimal(0) : ((BigDecimal) getModel().getValue("inclutaxamount", rowindex));

                BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(taxrateRe);
                taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 10, RoundingMode.HALF_UP);
                excepttaxamount = inclutaxamount.subtract(taxamount);

                this.getModel().setValue("taxamount", taxamount, rowindex);
                this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
            }
            if (keyname.equals("linclutaxamount")) {
                linclutaxamount = ((BigDecimal) getModel().getValue("linclutaxamount", rowindex)) == null ?
                        new BigDecimal(0) : ((BigDecimal) getModel().getValue("linclutaxamount", rowindex));

                BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
                BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
                ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 10, RoundingMode.HALF_UP);
                lexcepttaxamount = linclutaxamount.subtract(ltaxamount);

                this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
                this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
            }
        }
		
		// A tax-rate change on either entry recomputes tax from the amount already on the row,
		// whatever the purchase type.
		if(keyname.equals("taxrate")) {
            inclutaxamount = ((BigDecimal) getModel().getValue("inclutaxamount", rowindex)) == null ?
                    new BigDecimal(0) : ((BigDecimal) getModel().getValue("inclutaxamount", rowindex));
            BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
            BigDecimal divide = new BigDecimal(1).add(taxrateRe);
            taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 10, RoundingMode.HALF_UP);
            excepttaxamount = inclutaxamount.subtract(taxamount);
            this.getModel().setValue("taxamount", taxamount, rowindex);
            this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
		}
		if(keyname.equals("ltaxrate")) {
            linclutaxamount = ((BigDecimal) getModel().getValue("linclutaxamount", rowindex)) == null ?
                    new BigDecimal(0) : ((BigDecimal) getModel().getValue("linclutaxamount", rowindex));
            BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
            BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
            ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 10, RoundingMode.HALF_UP);
            lexcepttaxamount = linclutaxamount.subtract(ltaxamount);
            this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
            this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
		}
		
		// Picking a tax-rate base record copies its taxrate field into taxrate; clearing the
		// record sets the rate to 0. The lbd_taxrate case below does the same for ltaxrate.
		if (keyname.equals("bd_taxrate")) {
            Object newVal = changedata.getNewValue();
            if (newVal == null) {
                this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
            } else {
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }
        if (keyname.equals("lbd_taxrate")) {
            Object newVal = changedata.getNewValue();
            if (newVal == null) {
                this.getModel().setValue("ltaxrate", new BigDecimal(0), rowindex);
            } else {
                DynamicObject bd_taxrate = (DynamicObject) newVal;
                this.getModel().setValue("ltaxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
            }
        }
	}

	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
        setPurTypeModelStatus();
	}
	
	/**
	 * Shapes both grids from the bidType and isratebidding parameters. Any nonzero bidType hides
	 * the content and cost-rate columns and locks the amount columns. bidType 0 hides the item
	 * columns and shows either the amount columns or the cost-rate columns.
	 */
	private void setPurTypeModelStatus() {
        ((Boolean) this.getView().getFormShowParameter().getCustomParam("isMaterialpur")).booleanValue();// 是否物资
        // isratebidding and bidType must both be present, because unboxing null throws
        // NullPointerException.
        boolean isratebidding = (boolean) this.getView().getFormShowParameter().getCustomParam("isratebidding");
        int bidType = (int) this.getView().getFormShowParameter().getCustomParam("bidType");
        if (bidType != 0) {
			this.getView().setVisible(Boolean.FALSE, "purentrycontent", "costrate");// 招标采购部分
			this.getView().setVisible(Boolean.FALSE, "lpurentrycontent", "lcostrate");// 最终采购分录部分
			// 设置列属性
            EntryGrid supfinaldetailGrid = this.getControl("supfinaldetail");
            // Column property l is set to 55 on the amount and tax-rate columns of both grids.
            supfinaldetailGrid.setColumnProperty("linclutaxamount", "l", 55);
			// 设置列属性
            EntryGrid supbackdetailGrid = this.getControl("supbackdetail");
            supbackdetailGrid.setColumnProperty("inclutaxamount", "l", 55);

            this.getView().setEnable(Boolean.FALSE, "inclutaxamount");// 含税金额不允许输入
            this.getView().setEnable(Boolean.FALSE, "linclutaxamount");// 含税金额不允许输入

			// 设置列属性
            supfinaldetailGrid.setColumnProperty("ltaxrate", "l", 55);
            supbackdetailGrid.setColumnProperty("taxrate", "l", 55);

			if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
				// For rebm, bidType 1 hides the resource columns and any other nonzero type hides
				// the material columns, on both grids.
				if (bidType == 1) {
					this.getView().setVisible(Boolean.FALSE, "resourceitem", "resitemname", "resourcemodel",
                            "resourceunit");
					this.getView().setVisible(Boolean.FALSE, "lresourceitem", "lresitemname", "lresourcemodel",
                            "lresourceunit");
				} else {
					this.getView().setVisible(Boolean.FALSE, "materialname", "materialid", "model", "unit");
					this.getView().setVisible(Boolean.FALSE, "lmaterialname", "lmaterialid", "lmodel", "lunit");

                }
            }

        } else {
            // bidType 0 hides every item, quantity, price and tax-rate-record column on both
            // grids.
            this.getView().setVisible(Boolean.FALSE, "materialid", "materialname", "materialdes", "model", "unit", "baseunit", "qty",
                    "inclutaxprice", "bd_taxrate");
            this.getView().setVisible(Boolean.FALSE, "lmaterialid", "lmaterialname", "lmaterialdes", "lmodel", "lunit", "lbaseunit", "lqty",
                    "linclutaxprice", "lbd_taxrate");// 最终采购分录部分

			if (StringUtils.equals("rebm", getView().getParentView().getModel().getDataEntityType().getAppId())) {
                this.getView().setVisible(Boolean.FALSE, "resourceitem", "resitemname", "resourcemodel", "resourceunit");
                this.getView().setVisible(Boolean.FALSE, "lresourceitem", "lresitemname", "lresourcemodel", "lresourceunit");

            }
            // Without rate bidding the cost-rate columns are hidden; with it the amount and tax
            // columns are hidden instead, so only one of the two sets shows.
            if (!isratebidding) {
                this.getView().setVisible(Boolean.FALSE, "costrate");
                this.getView().setVisible(Boolean.FALSE, "lcostrate");
            } else {
                this.getView().setVisible(Boolean.FALSE, "inclutaxamount", "taxrate", "taxamount", "excepttaxamount");
                this.getView().setVisible(Boolean.FALSE, "linclutaxamount", "ltaxrate", "ltaxamount", "lexcepttaxamount");
            }
		}

	}

	/**
	 * 校验最终报价明细数量不大于项目标段明细数量
	 */
    public String checkMaterialNumber(Long bidProjectId) {
        // Returns the concatenated messages for final rows whose quantity exceeds the project's
        // planned quantity for the same section and item. Returns an empty string when nothing
        // exceeds or when the check does not apply.
        StringBuilder checkMessage = new StringBuilder();
        // An id of 0 means no bid project is known, so there is nothing to check against.
        if (bidProjectId == null || bidProjectId == 0L) {
            return checkMessage.toString();
        }
        // The project is loaded under the project form id for this class and must exist, since
        // bidtype is read from it without a null check.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                FormTypeConstants.getFormConstant("project", this.getClass()));
        int bidType = bidProject.getInt("bidtype");
        int entryCurrentRowIndex = (int) this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
        final DynamicObject currencySection = this.getView().getParentView().getModel()
                .getEntryRowEntity("bidsection", entryCurrentRowIndex);
        // Only rows of the parent's current section are compared, matched by section name rather
        // than by id.
        String currentSectionName = currencySection.getString("sectionName");
        // bidType 0 has no per-item quantities, so no comparison is made.
        if (bidType != 0) {
            HashMap<String, BigDecimal> materialNumberMap = new HashMap<>(16);
            DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
            for (DynamicObject bidSection : bidProjectSection) {
                DynamicObjectCollection projectEntryList = bidSection.getDynamicObjectCollection("projectentry");
                String sectionName = bidSection.getString("sectionName");
                for (DynamicObject projectEntry : projectEntryList) {
                    BigDecimal purQty = projectEntry.getBigDecimal("qty");
                    // bidType 1 keys on the material and any other nonzero type keys on the
                    // resource item, both here and for the final rows below.
                    if (bidType == 1) {
                        DynamicObject material = projectEntry.getDynamicObject("materialid");
                        String materialKey = material.getString("id");
                        String materialDesc = projectEntry.getString("materialdes");
                        // The key joins section name, item id and description with underscores;
                        // for example, Section1_900_Steel pipe maps to 50. A later entry with the
                        // same key replaces an earlier one.
                        materialNumberMap.put(sectionName + "_" + materialKey + "_" + materialDesc, purQty);
                    } else {
                        DynamicObject resourceItem = projectEntry.getDynamicObject("resourceitem");
                        String resourceItemKey = resourceItem.getString("id");
                        String materialDesc = projectEntry.getString("materialdes");
                        materialNumberMap.put(sectionName + "_" + resourceItemKey + "_" + materialDesc, purQty);
                    }
                }
            }
            DynamicObject dattaEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection supFinalDetailList = dattaEntity.getDynamicObjectCollection("supfinaldetail");
            for (DynamicObject supFinalDetail : supFinalDetailList) {
                BigDecimal lQty = supFinalDetail.getBigDecimal("lqty");
                // seq is the row's sequence number and is used in the message.
                int seq = supFinalDetail.getInt("seq");
                BigDecimal projectMaterialNumber = new BigDecimal(0);
                if (bidType == 1) {
                    DynamicObject material = supFinalDetail.getDynamicObject("lmaterialid");
                    String materialKey = material.getString("id");
                    String materialDec = supFinalDetail.getString("lmaterialdes");
					// A row whose item has no project entry gets null here and is skipped below.
					projectMaterialNumber = materialNumberMap.get(currentSectionName + "_" + materialKey + "_" + materialDec);
				} else {
					DynamicObject resourceItem = supFinalDetail.getDynamicObject("lresourceItem");
					String resourceItemKey = resourceItem.getString("id");
					String materialDec = supFinalDetail.getString("lmaterialdes");
                    projectMaterialNumber = materialNumberMap.get(currentSectionName + "_" + resourceItemKey + "_" + materialDec);
                }
                // A row with no quantity or no matching project entry is skipped, and the check
                // goes on with the next row.
                if (lQty == null || projectMaterialNumber == null) {
                    continue;
                }
                // k is positive only when the row's quantity is above the planned one: 60 against
                // 50 gives a message, but 50 against 50 does not. Messages are appended with no
                // separator.
                int k = lQty.subtract(projectMaterialNumber).compareTo(BigDecimal.ZERO);
                if (k > 0) {
                    String message = String.format(ResManager.loadKDString("第%1$s行分录的数量应小于等于%2$s。", "BidDecisionPurDetailEditExt_7", "scm-bid-formplugin", new Object[0]), seq,
                            projectMaterialNumber);
                    checkMessage.append(message);
                }

            }
        }

        return checkMessage.toString();
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The save finishes only when the callback id is save and the result equals
		// MessageBoxResult.Yes; any other answer leaves the form open with its rows unchanged.
		if ("save".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            returnDataToParent();
		}
	}

    /**
     * Packs this form's rows into one map and passes it to the parent as the single element of an
     * array. It then shows a success message and closes the form.
     */
    protected void returnDataToParent() {
        Object[] resultObject = new Object[1];
        Map<String, Object> resultMap = new HashMap<>();
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        Map<String, Map<String, Object>> finalResultMap = new HashMap<>(16);
        final DynamicObject purdetailmain = this.getModel().getDataEntity(true);
        final DynamicObjectCollection finalPurDetails = purdetailmain.getDynamicObjectCollection("supfinaldetail");
        final DynamicObjectCollection backPurDetails = purdetailmain.getDynamicObjectCollection("supbackdetail");
        // 父单据行索引
        int entryCurrentRowIndex = (int) this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
        String supplierid = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
        // The row index, supplier, section id and section name go back with the rows, all read
        // from this form's parameters.
        resultMap.put("entryCurrentRowIndex", entryCurrentRowIndex);
        resultMap.put("supplierid", supplierid);
        // 标段id
        String sectionId = (String) this.getView().getFormShowParameter().getCustomParam("sectionId");
        resultMap.put("sectionId", sectionId);
        String sectionName = (String) this.getView().getFormShowParameter().getCustomParam("sectionName");
        resultMap.put("sectionName", sectionName);
        int bidType = (int) this.getView().getFormShowParameter().getCustomParam("bidType");
		//最终供货明细
        getFinalPurDetailMap(finalPurDetails, finalResultMap, supplierid, bidType);

		// Every back row is sent, with no supplier filter. Null text fields and missing references
		// become empty strings, references are reduced to their id strings, and numeric fields
		// pass through as stored.
		for (final DynamicObject backPurDetail : backPurDetails) {
			Map<String, Object> resultDetailMap = new HashMap<String, Object>();
            resultDetailMap.put("purentrycontent", backPurDetail.getString("purentrycontent") == null ? ""
                    : backPurDetail.getString("purentrycontent"));
            resultDetailMap.put("purentryprojectid", backPurDetail.getDynamicObject("purentryproject") == null ? ""
                    : backPurDetail.getDynamicObject("purentryproject").getString("id"));
            resultDetailMap.put("materialid", backPurDetail.getDynamicObject("materialid") == null ? ""
                    : backPurDetail.getDynamicObject("materialid").getString("id"));
            resultDetailMap.put("materialdes", backPurDetail.getString("materialdes") == null ? ""
                    : backPurDetail.getString("materialdes"));

            resultDetailMap.put("inclutaxprice", backPurDetail.get("inclutaxprice"));
            resultDetailMap.put("inclutaxamount", backPurDetail.get("inclutaxamount"));

            resultDetailMap.put("bd_taxrate", backPurDetail.get("bd_taxrate"));
            resultDetailMap.put("taxrate", backPurDetail.get("taxrate"));

            resultDetailMap.put("qty", backPurDetail.get("qty"));
            resultDetailMap.put("taxamount", backPurDetail.get("taxamount"));
            resultDetailMap.put("excepttaxamount", backPurDetail.get("excepttaxamount"));
            resultDetailMap.put("costrate", backPurDetail.get("costrate"));
            // The resource item id is added only for bidType 2.
            if (bidType == 2) {
                resultDetailMap.put("resourceitem", backPurDetail.getDynamicObject("resourceitem") == null ? ""
                        : backPurDetail.getDynamicObject("resourceitem").getString("id"));
            }
			resultList.add(resultDetailMap);
		}
		// resultList holds the back rows in entry order; finalResultList is the keyed map of final
		// rows built above.
		resultMap.put("resultList", resultList);
		resultMap.put("finalResultList", finalResultMap);
		resultObject[0] = resultMap;
        this.getView().returnDataToParent(resultObject);
        // The success message is shown and the form is closed right after the data is handed over.
        this.getView().showMessage(ResManager.loadKDString("定标明细保存成功。", "BidDecisionPurDetailEditExt_8", "scm-bid-formplugin", new Object[0]));
		this.getView().close();

	}
	
    /**
     * Adds one map per final row to finalResultMap. The key is supplierid, then content, project
     * key, material key and description where present, plus the resource item key for bidType 2.
     * Example: supplier 100, no content, project 5, material 9 and description bolt give
     * 10059bolt. Rows with the same key overwrite earlier ones, so only the last one survives.
     */
    protected void getFinalPurDetailMap(DynamicObjectCollection finalPurDetails,
                                        Map<String, Map<String, Object>> finalResultMap, String supplierid, int bidType) {
        // 最终供货明细
		for (final DynamicObject finalPurDetail : finalPurDetails) {
            Map<String, Object> resultDetailMap = new HashMap<String, Object>();
            StringBuilder sb = new StringBuilder();
            // The key starts from the supplierid parameter, not from the row's own supplier.
            sb.append(supplierid);
            String lpurentrycontent = finalPurDetail.getString("lpurentrycontent");
            if (lpurentrycontent != null) {
                sb.append(lpurentrycontent);
		}
            resultDetailMap.put("lpurentrycontent", lpurentrycontent);
            final DynamicObject lpurentryproject = finalPurDetail.getDynamicObject("lpurentryproject");
            if (lpurentryproject != null) {
                sb.append(lpurentryproject.getPkValue());
		}
            // Unlike the back rows, project and material go back as the reference objects
            // themselves, under lpurentryprojectid and lmaterialid.
            resultDetailMap.put("lpurentryprojectid", lpurentryproject);
            final DynamicObject lmaterialid = finalPurDetail.getDynamicObject("lmaterialid");
            if (lmaterialid != null) {
                sb.append(lmaterialid.getPkValue());
            }
            resultDetailMap.put("lmaterialid", lmaterialid);

            String lmaterialdes = finalPurDetail.getString("lmaterialdes");
            if (lmaterialdes != null) {
                sb.append(lmaterialdes);
			}

            // The resource item joins the key after the description, and only for bidType 2.
            if (bidType == 2) {
                DynamicObject lresourceitem = finalPurDetail.getDynamicObject("lresourceitem");
                resultDetailMap.put("lresourceitem", lresourceitem);
                if (lresourceitem != null) {
                    sb.append(lresourceitem.getPkValue());
                }
			}

            resultDetailMap.put("lmaterialdes", lmaterialdes);

            resultDetailMap.put("linclutaxprice", finalPurDetail.get("linclutaxprice"));
            resultDetailMap.put("linclutaxamount", finalPurDetail.get("linclutaxamount"));

            resultDetailMap.put("lbd_taxrate", finalPurDetail.get("lbd_taxrate"));
            resultDetailMap.put("ltaxrate", finalPurDetail.get("ltaxrate"));
            resultDetailMap.put("lqty", finalPurDetail.get("lqty"));
            resultDetailMap.put("ltaxamount", finalPurDetail.get("ltaxamount"));
            resultDetailMap.put("lexcepttaxamount", finalPurDetail.get("lexcepttaxamount"));

            resultDetailMap.put("lcostrate", finalPurDetail.get("lcostrate"));
            finalResultMap.put(sb.toString(), resultDetailMap);
		}
	}

   
}
