/*
 * Backs the page where one supplier's final and backup quotation rows for one bid section are
 * edited, opened from a decision form that passes the section row index, supplier, section,
 * project and purchase flags as custom parameters. Before binding, it copies that supplier's rows
 * from the parent view's bidsection row into this page's two entries, and the list control is
 * filtered to the same project, section name and supplier. Editing a price, amount or rate
 * recomputes the row's amount and tax, and add new opens a modal picker whose chosen parent rows
 * are appended on close. Saving checks the decision status, quantities against the project and
 * amounts against the passed limits, then returns both entries to the parent as maps and closes
 * the page.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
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
 * @Description 定标-供应商定标-最终报价明细编辑页面
 */
public class BidDecisionPurDetailEdit extends AbstractFormPlugin implements SetFilterListener{

	/**
	 * Fields copied from each parent final-quote row into this page's supfinaldetail rows when the
	 * parent's app id is not rebm; the rebm list below adds lresourceitem. Each key is read and
	 * written under the same name on both sides.
	 */
	String[] supfinalDetails = new String[] {"lpurentrycontent","lpurentryproject","lmaterialid","lmaterialdes",
			"lbaseunit","lqty","linclutaxprice","linclutaxamount","lbd_taxrate",
			"ltaxrate","ltaxamount","lexcepttaxamount","lcostrate"};
	String[] rebmfinalDetails = new String[] {"lpurentrycontent","lpurentryproject","lmaterialid","lresourceitem","lmaterialdes",
			"lbaseunit","lqty","linclutaxprice","linclutaxamount","ltaxrate","ltaxamount","lexcepttaxamount","lcostrate","lbd_taxrate"};
	/**
	 * Counterparts for the backup rows, used by createBackPurDetailEntry; the rebm list adds
	 * resourceitem.
	 */
	String[] supbackDetails = new String[] {"purentrycontent","purentryproject","materialid","materialdes","baseunit","qty",
			"inclutaxprice","inclutaxamount","bd_taxrate","taxrate","taxamount","excepttaxamount","costrate"};
	String[] rebmbackDetails = new String[] {"purentrycontent","purentryproject","resourceitem","materialid","materialdes","baseunit","qty",
			"inclutaxprice","inclutaxamount","taxrate","taxamount","excepttaxamount","costrate","bd_taxrate"};
	
	/**
	 * Hooks this plugin into the billlistap list's filter events on every listener registration,
	 * so setFilter can narrow the list.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.registerBill();
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// The page cache keeps its string values for the life of the page, so this flag makes the
		// extra registration happen once per page rather than on every initialize.
		String regiestFlag = this.getView().getPageCache().get("regiestFlag");
		if(null == regiestFlag) {
			this.registerBill();
			this.getView().getPageCache().put("regiestFlag", "1");
		}
	}

	private void registerBill() {
		// billlistap must be a BillList control on this page; its filter listener calls setFilter
		// below.
		BillList gradeBillList = getControl("billlistap");
		gradeBillList.addSetFilterListener(this);// 增加过滤监听事件
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String serviceAppId = formShowParameter.getServiceAppId();
		// Only the EDIT status shows the save button and enables add and delete; every other
		// status also hides the baritemap toolbar.
		String billStatus = formShowParameter.getStatus().toString();
		if("EDIT".equals(billStatus)) {
			this.getView().setVisible(Boolean.TRUE,new String[] { "callbacksave" });
			this.getView().setEnable(Boolean.TRUE,new String[] { "addnew" });
			this.getView().setEnable(Boolean.TRUE,new String[] { "delete" });
		}else {
			this.getView().setVisible(Boolean.FALSE,new String[] { "callbacksave" });
			this.getView().setEnable(Boolean.FALSE,new String[] { "addnew" });
			this.getView().setEnable(Boolean.FALSE,new String[] { "delete" });
			this.getView().setVisible(Boolean.FALSE,new String[] { "baritemap" });
		}
		// Winning-variant parent forms are mapped to their decision form ids so the check below
		// accepts them: with service app id bid, parent bid_decisionwinning becomes bid_decision
		// and equals bid + '_' + decision.
		String parentFormId = formShowParameter.getParentFormId();
		if("bid_decisionwinning".equals(parentFormId)) {
			parentFormId = "bid_decision";
		}else if("rebm_decisionwinning".equals(parentFormId)) {
			parentFormId = "rebm_decision";
		}
		// Any other parent form skips the copy, so both entries stay as bound.
		if (!StringUtils.equals(serviceAppId + '_'+"decision", parentFormId)) {
			return;
		}
		// entryCurrentRowIndex is the row of the parent's bidsection entry that this page edits;
		// it must be passed, since unboxing a missing value throws.
		int entryCurrentRowIndex = (int)formShowParameter.getCustomParam("entryCurrentRowIndex");
		DynamicObject currencySection = this.getView().getParentView().getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex);
		String supplierid = (String)formShowParameter.getCustomParam("supplierid");
		String sectionId = (String)formShowParameter.getCustomParam("sectionId");
		Long bidProjectId =(Long)formShowParameter.getCustomParam("bidprojectid");
		// Only currency and is_qty_change are loaded; the project fills the bidproject field and,
		// when found, the page's currency.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, serviceAppId+'_'+"project", "currency,is_qty_change");
		this.getModel().setValue("bidproject", bidProject);
		DynamicObjectCollection finalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");
		DynamicObjectCollection backPurDetails = currencySection.getDynamicObjectCollection("supbackdetail");
		// The page's data entity receives the currency and the two copied entries.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if(bidProject!=null) {
			dataEntity.set("currency", bidProject.get("currency"));
        }
		DynamicObjectCollection backFinalDetail = dataEntity.getDynamicObjectCollection("supbackdetail");
		DynamicObjectCollection supFinalDetail = dataEntity.getDynamicObjectCollection("supfinaldetail");
		// Both entries are rebuilt from the parent section row on each bind, so rows edited here
		// and not yet returned are replaced.
		this.createFinalPurDetailEntry(supplierid,sectionId,finalPurDetails,supFinalDetail);
		this.createBackPurDetailEntry(supplierid,sectionId,backPurDetails,backFinalDetail);
	}
	
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		// Runs when billlistap asks for its filters; the three conditions below are appended to
		// the list's own filters.
		BillList billList = (BillList) setFilterEvent.getSource();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		
		// 条件获取：项目Id
		final Long bidproject = (Long) formShowParameter.getCustomParam("bidprojectid");
		final String sectionName = (String)formShowParameter.getCustomParam("sectionName");
		// supplierid must be a decimal long string, because the supplier filter below parses it
		// with Long.parseLong, which throws NumberFormatException otherwise.
		final String supplier = (String)formShowParameter.getCustomParam("supplierid");
		// 组装后台获取过滤条件，bidproject = '当前项目'
		QFilter projectqfilter = new QFilter("bidproject", "=", bidproject);
		// 组装后台获取过滤条件，sectionname = '当前标段名称'
		QFilter sectionfilter = new QFilter("sectionname", "=", sectionName);
		// 组装后台获取过滤条件，supplier = '当前供应商'
		QFilter supplierfilter = new QFilter("supplier", "=", Long.parseLong(supplier));

		List<QFilter> qFilters = setFilterEvent.getQFilters();
		qFilters.add(projectqfilter);
		qFilters.add(sectionfilter);
		qFilters.add(supplierfilter);
	}	
	
	/**
	 * @Description 创建备标报价明细分录
	 * @param supplierid
	 * @param sectionId
	 * @param backPurDetails
	 * @param backFinalDetail
	 */
	protected void createBackPurDetailEntry(String supplierid,String sectionId,DynamicObjectCollection backPurDetails,DynamicObjectCollection backFinalDetail) {
		// Clearing first makes the copy repeatable: binding again gives the same rows instead of
		// appending duplicates.
		backFinalDetail.clear();
		for (DynamicObject backPurDetail : backPurDetails) {
			DynamicObject backCurrencySupplier = backPurDetail.getDynamicObject("pursupplier");
			// The passed id string is compared with the supplier reference's primary key as text,
			// so supplier 5 matches supplierid "5"; rows of other suppliers are not copied.
			if(StringUtils.equals(supplierid, backCurrencySupplier.getPkValue().toString())){
				DynamicObject backFinalDetailModel = backFinalDetail.addNew();
				backFinalDetailModel.set("sectionId", sectionId);
				backFinalDetailModel.set("pursupplier", backCurrencySupplier);
				String [] details=null;
				// The parent model's app id, not this page's service app id, picks the field list;
				// only rebm adds resourceitem.
				if(StringUtils.equals("rebm", this.getView().getParentView().getModel().getDataEntityType().getAppId())) {
					details = rebmbackDetails;
				}else {
					details = supbackDetails;
				}
				for(String key:details) {
					backFinalDetailModel.set(key, backPurDetail.get(key));
				}
			}
		}
	}
	
	/**
	 * @Description 创建最终报价明细分录
	 * @param supplierid
	 * @param sectionId
	 * @param finalPurDetails
	 * @param supFinalDetail 
	 */
	protected void createFinalPurDetailEntry(String supplierid,String sectionId,DynamicObjectCollection finalPurDetails,DynamicObjectCollection supFinalDetail) {
		// Cleared before copying for the same reason as the backup entry.
		supFinalDetail.clear();
		// 过滤掉已在页面上删除的分录
		for (DynamicObject finalPurDetail : finalPurDetails) {
			DynamicObject finalCurrencySupplier = finalPurDetail.getDynamicObject("lpursupplier");
			if(StringUtils.equals(supplierid, finalCurrencySupplier.getPkValue().toString())){
				// Rows the parent flagged with isdelinsonpage are left out so they do not come
				// back here; the backup copy has no such check.
				boolean isdelinsonpage=finalPurDetail.getBoolean("isdelinsonpage");
				if(isdelinsonpage) {
					continue;
				}
				DynamicObject SupFinalDetailModel = supFinalDetail.addNew();
				// Each copied row is stamped with the passed section id and the supplier reference
				// before the listed fields are copied.
				SupFinalDetailModel.set("lsectionId", sectionId);
				SupFinalDetailModel.set("lpursupplier", finalCurrencySupplier);
				String [] details=null;
				if(StringUtils.equals("rebm", this.getView().getParentView().getModel().getDataEntityType().getAppId())) {
					details = this.rebmfinalDetails;
				}else {
					details = this.supfinalDetails;
				}
				for(String key:details) {
					SupFinalDetailModel.set(key, finalPurDetail.get(key));
				}
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the callbacksave and addnew keys are handled; every other operation passes through
		// unchanged.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if(StringUtils.equals(operateKey, "callbacksave")) {
			Object id = this.getView().getFormShowParameter().getCustomParam("id");
			DynamicObject bidDecision =null;
			// An id of 0 is treated like no id, so no decision is loaded and the status
			// check is skipped.
			if (id != null&&!(id instanceof Number && ((Number) id).longValue() == 0L)) {
				// The decision's form id is resolved through FormTypeConstants from the key
				// decision and this class.
				bidDecision = BusinessDataServiceHelper.loadSingle(id,
					FormTypeConstants.getFormConstant("decision", this.getClass()));
				String billstatus = bidDecision.getString("billstatus");
				// Saving goes on only while the decision's billstatus is A or D; any other status
				// shows a tip and cancels, so none of the checks below run.
				if(!billstatus.equals("A")
						&&!billstatus.equals("D")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前定标单据已被提交，不允许保存。",
							"BidDecisionPurDetailEdit_0", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// When no decision was loaded, the project id passed to this page is used. If that is
			// missing too, this stays 0 and the material check is skipped.
			Long bidProjectId = 0L;
			if (bidDecision != null && bidDecision.getDynamicObject("bidproject") != null) {
				bidProjectId = bidDecision.getDynamicObject("bidproject").getLong("id");
			} else if (this.getView().getFormShowParameter().getCustomParam("bidprojectid") instanceof Number) {
				bidProjectId = ((Number) this.getView().getFormShowParameter().getCustomParam("bidprojectid")).longValue();
			}
			// The parent model's app id decides below whether the resource item takes part in the
			// amount key.
			String appId = this.getView().getParentView().getModel().getDataEntityType().getAppId();
			// 校验最终明细物料数量是否大于基础维护明细物料数量
			String checkMessage = bidProjectId.longValue() == 0L ? "" : this.checkMaterialNumber(bidProjectId);
			// An empty string means every quantity passed; any message cancels the save before
			// amounts are checked.
			if(!StringUtils.isEmpty(checkMessage)) {
				this.getView().showTipNotification(checkMessage);
				args.setCancel(true);
				return;
			}
			//金额判断
			@SuppressWarnings("unchecked")
			Map<String,Map<String,BigDecimal>> amountMap = (Map<String,Map<String,BigDecimal>> )this.getView().getFormShowParameter().getCustomParam("amountMap");
			// The amount limits are optional: without amountMap none of the amount checks run and
			// this branch does not reach returnDataToParent.
			if(amountMap!=null) {
				DynamicObject purdetailmain = this.getModel().getDataEntity(true);
				DynamicObjectCollection supfinaldetail = purdetailmain.getDynamicObjectCollection("supfinaldetail");
				// controlamount and finalauditamount map a row key to the control amount and the
				// final base amount; if either map is missing, no row is compared and the data is
				// returned as it stands.
				Map<String,BigDecimal> controlMap = amountMap.get("controlamount");
				Map<String,BigDecimal> finalMap = amountMap.get("finalauditamount");
				List<String> errorTips = new ArrayList<>(16);
				for(int i=0;i<supfinaldetail.size();i++) {
					DynamicObject entry = supfinaldetail.get(i);
					String lsectionid = entry.getString("lsectionid");
					String lpurentrycontent = null;
					// Blank content is kept as null, so blank and missing content give the same
					// key.
					if(StringUtils.isNotBlank(entry.getString("lpurentrycontent"))) {
						lpurentrycontent = entry.getString("lpurentrycontent");
					}
					Object lpursupplier = entry.getDynamicObject("lpursupplier").getPkValue();
					BigDecimal linclutaxamount = entry.getBigDecimal("linclutaxamount");
					DynamicObject lpurentryproject = entry.getDynamicObject("lpurentryproject");
					String projectId = null;
					if(lpurentryproject!=null) {
						projectId = lpurentryproject.getString("id");
					}
					DynamicObject lmaterialid = entry.getDynamicObject("lmaterialid");
					String materialId = null;
					if(lmaterialid!=null) {
						materialId = lmaterialid.getString("id");
					}
					String resourceItemId = null;
					if("rebm".equals(appId)) {
						DynamicObject lResourceItem = entry.getDynamicObject("lresourceitem");
						if(lResourceItem != null) {
							resourceItemId = lResourceItem.getString("id");
						}
					}
					String lMaterialdes = null;
					if(StringUtils.isNotBlank(entry.getString("lmaterialdes"))) {
						lMaterialdes = entry.getString("lmaterialdes");
					}
					if(controlMap!=null&&finalMap!=null) {
						// Joins the seven parts with no separator and prints null parts as null:
						// section 9, supplier 5, no content or project, material 100, no resource
						// item and description A give 95nullnull100nullA. The passed maps must use
						// keys built the same way for a lookup to hit.
						String key = String.format("%s%s%s%s%s%s%s", lsectionid,lpursupplier, lpurentrycontent,projectId,materialId,resourceItemId,lMaterialdes);
						BigDecimal botcontrolamount = controlMap.get(key);
						
						BigDecimal finalauditamount = finalMap.get(key);
						boolean isBotControl = false;
						boolean isFinal = false;
						// A missing limit counts as zero and is flagged so the comparisons below
						// ignore it; only a row whose two limits are both zero or missing is
						// skipped outright.
						if(finalauditamount == null) {
							isFinal=true;
							finalauditamount=BigDecimal.ZERO;
						}
						if(botcontrolamount == null) {
							isBotControl = true;
							botcontrolamount=BigDecimal.ZERO;
						}
						if(botcontrolamount.compareTo(BigDecimal.ZERO)==0&&finalauditamount.compareTo(BigDecimal.ZERO)==0) {
							continue;
						}
						// The combined message needs both limits present and exceeded; otherwise
						// the final base amount is tested, then the control amount, so a row adds
						// at most one message. With control 100, final 80 and amount 90, the first
						// test fails on 90 > 100 and the second adds the final-amount message.
						if(!isBotControl&&!isFinal&&linclutaxamount.compareTo(finalauditamount)>0&&linclutaxamount.compareTo(botcontrolamount)>0) {
							errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于采购控制金额、标底最终金额。",
		                            "BidDecisionPurDetailEdit_18", "scm-bid-formplugin", new Object[] {}), i+1));
						}else if(!isFinal&&linclutaxamount.compareTo(finalauditamount)>0) {
							errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于标底最终金额。",
		                            "BidDecisionPurDetailEdit_5", "scm-bid-formplugin", new Object[] {}), i+1));
						}else if(!isBotControl&&linclutaxamount.compareTo(botcontrolamount)>0) {
							errorTips.add(String.format(ResManager.loadKDString("最终报价明细中第%s行的含税价大于采购控制金额。",
		                            "BidDecisionPurDetailEdit_19", "scm-bid-formplugin", new Object[] {}), i+1));
						}
					}
				}
				// With no messages the data goes straight back; otherwise the user confirms first,
				// and confirmCallBack returns the data on the save callback.
				if(errorTips.size()==0) {
					this.returnDataToParent();
				}else {
					StringBuilder sb = new StringBuilder();
					if(errorTips.size()==1) {
						sb.append( errorTips.get(0));
					}else {
						// Several messages are numbered 1、 2、 and so on, one per line ended by
						// CRLF, while a single message is shown without a number; the question
						// whether to save follows them.
						int i =0;
						for(String errorTip :errorTips) {
							String index = ++i+"、";
							sb.append(index);
							sb.append(errorTip);
							sb.append("\r\n");
						}
					}
					sb.append(ResManager.loadKDString("是否保存？",
                            "BidDecisionPurDetailEdit_7", "scm-bid-formplugin", new Object[] {}));
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save", this);
					this.getView().showConfirm(sb.toString(),
							MessageBoxOptions.OKCancel, confirmCallBackListener);
				}
			}
		}else if("addnew".equals(operateKey)) {
			// Rows chosen in the modal form are appended later in closedCallBack under action id
			// addnew.
			openSupFinalDetailEdit();
		}
	}
	

	/**
	 * @Description 新增最终明细
	 */
	protected void openSupFinalDetailEdit() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		
		DynamicObjectCollection supFinalDetail = dataEntity.getDynamicObjectCollection("supfinaldetail");
		
		String supplierid = (String)formShowParameter.getCustomParam("supplierid");
		
		// Keys of rows already on this page for the supplier, built without entry ids, so they can
		// be matched against the parent keys that carry ids.
		Set<String> detailEntrySet = this.currPurDetailEntrySet(supFinalDetail,supplierid,false);
		int entryCurrentRowIndex = (int)formShowParameter.getCustomParam("entryCurrentRowIndex");
		DynamicObject currencySection = this.getView().getParentView().getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex);
		DynamicObjectCollection finalPurDetails = currencySection.getDynamicObjectCollection("supfinaldetail");
		// Parent final rows of the same supplier whose key is not yet on this page become the
		// candidates, as a ###-joined id string.
		String needAddDetailEntryIds = this.getNeedAddDetailEntryIds(finalPurDetails,detailEntrySet,supplierid);
		// null comes back when the parent section has no final rows, and an empty string when
		// every candidate is already present; both end in the tip.
		if(needAddDetailEntryIds == null || needAddDetailEntryIds.isEmpty()) {
			// 暂无可新增数据。
			this.getView().showTipNotification(ResManager.loadKDString("暂无可新增数据。",
					"BidDecisionPurDetailEdit_15", "scm-bid-formplugin", new Object[0]));
			return;
		}
		
		FormShowParameter showParameter = new FormShowParameter();
		// The picker gets the decision id, the candidate ids, the section id and the purchase-type
		// flags; it opens modal and reports back through the addnew close callback.
		showParameter.setFormId(FormTypeConstants.getFormConstant("supfinaldetail", this.getClass()));
		showParameter.setCustomParam("decisionId", formShowParameter.getCustomParam("id"));
		showParameter.setCustomParam("detailEntryIds", needAddDetailEntryIds);
		showParameter.setCustomParam("sectionId", formShowParameter.getCustomParam("sectionId"));
		showParameter.setCustomParam("isMaterialpur", formShowParameter.getCustomParam("isMaterialpur"));
		showParameter.setCustomParam("isratebidding", formShowParameter.getCustomParam("isratebidding"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		if ("addnew".equals(actionId)) {
			Object data = closedCallBackEvent.getReturnData();
			// Null return data means the picker closed without a choice, so nothing is added.
			if (data == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, List<Object>> returnData = (Map<String, List<Object>>) data;
			this.addNewEntryRow(returnData);
		}
	}
	
	protected void addNewEntryRow(Map<String, List<Object>> returnData) {
		this.getView().getFormShowParameter().getServiceAppId();
		// purDetailIds must be present; contains compares with equals, so its ids must have the
		// same type as the parent rows' primary keys.
		List<Object> purDetailIds = returnData.get("purDetailIds");
		DynamicObject purdetailmain = this.getModel().getDataEntity(true);
		DynamicObjectCollection supfinaldetail = purdetailmain.getDynamicObjectCollection("supfinaldetail");
		int entryCurrentRowIndex = (int)this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
		DynamicObject currencySection = this.getView().getParentView().getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex);
		DynamicObjectCollection parentSupFinaldetail = currencySection.getDynamicObjectCollection("supfinaldetail");
		// Only parent rows whose pk is in purDetailIds are copied, in the parent's order.
		// lbaseunit is not copied here.
		parentSupFinaldetail.stream().filter(sup ->  purDetailIds.contains(sup.getPkValue())).forEach(sup -> {
			DynamicObject entryRow = supfinaldetail.addNew();
			entryRow.set("lpurentrycontent", sup.get("lpurentrycontent"));
			entryRow.set("lpurentryproject", sup.get("lpurentryproject"));
			entryRow.set("lmaterialid", sup.get("lmaterialid"));
			// The section id comes from the page parameter, not from the parent row.
			entryRow.set("lsectionid", this.getView().getFormShowParameter().getCustomParam("sectionId"));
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
			// Only a rebm parent copies lresourceitem, as in rebmfinalDetails.
			if(StringUtils.equals("rebm", this.getView().getParentView().getModel().getDataEntityType().getAppId())) {
				entryRow.set("lresourceitem", sup.get("lresourceitem"));
			}
		});
		// Refreshes the supfinaldetail grid so rows added to the data entity appear on screen.
		this.getView().updateView("supfinaldetail");
	}
	
	/**
	 * @Description 获取当前供应商尚未加入最终报价明细的分录ID，以"###"分隔
	 * @param finalPurDetails
	 * @param detailEntrySet
	 * @param supplierid
	 * @return
	 */
	protected String getNeedAddDetailEntryIds(DynamicObjectCollection finalPurDetails,Set<String> detailEntrySet,String supplierid){
		StringBuilder detailsEntryIds=new StringBuilder();
		// An empty parent collection returns null rather than an empty string; the caller treats
		// both as nothing to add.
		if(finalPurDetails.size()==0) {
			return null;
		}
		Set<String> decisionDetailEntrySet = this.currPurDetailEntrySet(finalPurDetails,supplierid,true);
		decisionDetailEntrySet.forEach(detail -> {
			// Each parent key has the form key@@@id, so split[0] is the match key and split[1] the
			// entry id. For supplier 5, content C, project 7, material 9 and entry 42 the key is
			// 5C79@@@42, and 42### is appended only when 5C79 is not on the page.
			String[] split = detail.split("@@@");
			// 不存在，在供应商最终明细中不存在
			boolean isNotExist = !detailEntrySet.contains(split[0]);
			if(isNotExist) {
				detailsEntryIds.append(split[1]);//id
				detailsEntryIds.append("###");
			}
		});
		// Every id is followed by ###, so two new rows give 42###43###.
		return detailsEntryIds.toString();
	}
	
	 /**
	  * @Description 获取当前供应商已经存在的最终报价明细的组合字符串
	  * @param supFinalDetail
	  * @param supplierid
	  * @param flag 是否拼接分录ID
	  * @return
	  */
	protected Set<String> currPurDetailEntrySet(DynamicObjectCollection supFinalDetail,String supplierid,boolean flag){
		// As a set, rows with the same supplier, content, project and material collapse into one
		// key; the description is not part of it, so rows differing only there count as one unless
		// flag adds the entry id.
		Set<String> entrySet = new HashSet<>(16);
		if(supFinalDetail.size()==0) {
			return entrySet;
		}
		supFinalDetail.forEach(entry -> {
			// 当前明细的供应商
			DynamicObject lpursupplier = entry.getDynamicObject("lpursupplier");
			// Returning from the lambda skips only this row: rows without a supplier or of another
			// supplier add nothing.
			if(null == lpursupplier) {
				return;
			}

			if(!StringUtils.equals(supplierid, lpursupplier.getPkValue().toString())) {
				return;
			}
			// 采购明细内容
			String purentrycontent = entry.getString("lpurentrycontent");
			// 采购明细项目
			DynamicObject purentryproject = entry.getDynamicObject("lpurentryproject");
			// 采购明细物料
			DynamicObject materialid = entry.getDynamicObject("lmaterialid");
			StringBuilder sb = new StringBuilder();
			// Missing parts are left out rather than printed, so supplier 5 with content C, no
			// project and material 9 gives 5C9.
			sb.append(supplierid);
			if(purentrycontent != null) {
				sb.append(purentrycontent);
			}
			// 配置项目
			if(purentryproject != null) {
				sb.append(purentryproject.getPkValue());
			}
			// 物料
			if(materialid != null) {
				sb.append(materialid.getPkValue());
			}
			// With flag set the entry's primary key follows after @@@, which
			// getNeedAddDetailEntryIds splits off again.
			if(flag) {
				String entryId ="@@@"+entry.getPkValue();
				sb.append(entryId);
			}
			entrySet.add(sb.toString());
		});
		return entrySet;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is handled; its row index is used to read fields of
		// both entries, and only the branch whose key matches the changed field writes back to
		// that row.
		ChangeData[] datas = e.getChangeSet();
		String keyname = e.getProperty().getName();
		ChangeData changedata = datas[0];
		int rowindex = changedata.getRowIndex();
		changedata.getOldValue();
		// 明细数量
		BigDecimal qty = (BigDecimal)getModel().getValue("qty", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("qty", rowindex);
		BigDecimal taxrate = (BigDecimal)getModel().getValue("taxrate", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("taxrate", rowindex);
		BigDecimal inclutaxprice = (getModel().getValue("inclutaxprice", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("inclutaxprice", rowindex));
		BigDecimal inclutaxamount = new BigDecimal(0);// 含税金额
		BigDecimal taxamount = new BigDecimal(0);// 税额
		BigDecimal excepttaxamount = new BigDecimal(0);// 未税金额

		BigDecimal lqty = (BigDecimal)getModel().getValue("lqty", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("lqty", rowindex);
		BigDecimal ltaxrate = (BigDecimal)getModel().getValue("ltaxrate", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("ltaxrate", rowindex);
		BigDecimal linclutaxprice = getModel().getValue("linclutaxprice", rowindex)==null ? new BigDecimal(0) : (BigDecimal) getModel().getValue("linclutaxprice", rowindex);
		BigDecimal linclutaxamount = new BigDecimal(0);// 含税金额
		BigDecimal ltaxamount = new BigDecimal(0);// 税额
		BigDecimal lexcepttaxamount = new BigDecimal(0);// 未税金额
		// isMaterialpur and bidType must be passed to this page; unboxing a missing value throws
		// before any field is recalculated.
		boolean isMaterialpur = (boolean)this.getView().getFormShowParameter().getCustomParam("isMaterialpur");
		int bidType = (int)this.getView().getFormShowParameter().getCustomParam("bidType");
		// Material purchase recalculates from the unit price in both entries; otherwise bidType 2
		// recalculates from the unit price in the final entry only, and any other type from an
		// amount typed in by the user.
		if (isMaterialpur) {
			if (keyname.equals("inclutaxprice")) {// 含税单价
				// setScale(2, 4) rounds half up to cents: quantity 10 at price 11.3 gives 113.00.
				inclutaxamount = qty.multiply(inclutaxprice).setScale(2, 4);// 含税金额 = 含税单价 * 数量
				getModel().setValue("inclutaxamount", inclutaxamount, rowindex);
				BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
				BigDecimal divide = new BigDecimal(1).add(taxrateRe);
				// Tax is taken out of the tax-inclusive amount: at rate 13, 113.00 × 0.13 / 1.13 =
				// 13.00 rounded half up, leaving 100.00 without tax. Dividing the rate by 100
				// needs no scale because that division always terminates.
				taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 2, 4);// 税额 = 含税金额 * (税率/(税率+1))
				excepttaxamount = inclutaxamount.subtract(taxamount);// 未税金额=含税金额 - 税额
				this.getModel().setValue("taxamount", taxamount, rowindex);
				this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
			}

			if (keyname.equals("linclutaxprice")) {// 含税单价
				// Same calculation for the final row, using the l-prefixed quantity, price and
				// rate of the changed row.
				linclutaxamount = lqty.multiply(linclutaxprice).setScale(2, 4);// 含税金额 = 含税单价 * 数量
				getModel().setValue("linclutaxamount", linclutaxamount, rowindex);

				BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
				BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
				ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, 4); // 税额 = 含税金额 * (税率/(税率+1))
				lexcepttaxamount = linclutaxamount.subtract(ltaxamount); // 未税金额=含税金额 - 税额
				this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
				this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
			}
		}else {
			if (bidType == 2) {
				if (keyname.equals("linclutaxprice")) {// 含税单价
					// Only the final entry follows price edits for bidType 2; a backup price edit
					// changes nothing here.
					linclutaxamount = lqty.multiply(linclutaxprice).setScale(2, 4);// 含税金额 = 含税单价 * 数量
					getModel().setValue("linclutaxamount", linclutaxamount, rowindex);

					BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
					BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
					ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, 4); // 税额 = 含税金额 * (税率/(税率+1))
					lexcepttaxamount = linclutaxamount.subtract(ltaxamount); // 未税金额=含税金额 - 税额
					this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
					this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
				}
			}else {
				if (keyname.equals("inclutaxamount")) {// 含税金额
					// 手动输入含税金额时重新获取一遍
					inclutaxamount = (getModel().getValue("inclutaxamount", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("inclutaxamount", rowindex));
					BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
					BigDecimal divide = new BigDecimal(1).add(taxrateRe);
					// Tax and net amount follow from the typed amount by the same formula as
					// above; the amount itself stays as entered.
					taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 2, 4);// 税额 = 含税金额 * (税率/(税率+1))
					excepttaxamount = inclutaxamount.subtract(taxamount);// 未税金额=含税金额 - 税额
					this.getModel().setValue("taxamount", taxamount, rowindex);
					this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
				}
				
				if (keyname.equals("linclutaxamount")) {// 含税金额
					// 手动输入含税金额时重新获取一遍
					linclutaxamount = (getModel().getValue("linclutaxamount", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("linclutaxamount", rowindex));
					BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
					BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
					ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, 4);// 税额 = 含税金额 * (税率/(税率+1))
					lexcepttaxamount = linclutaxamount.subtract(ltaxamount);// 未税金额=含税金额 - 税额
					this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
					this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
				}
			}
		}
		
		// A rate change recomputes tax and net amount from the stored tax-inclusive amount
		// whatever the purchase type; the amount itself is not touched.
		if (keyname.equals("taxrate")) {// 税率
			inclutaxamount = (getModel().getValue("inclutaxamount", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("inclutaxamount", rowindex));
			BigDecimal taxrateRe = taxrate.divide(new BigDecimal("100"));
			BigDecimal divide = new BigDecimal(1).add(taxrateRe);
			taxamount = inclutaxamount.multiply(taxrateRe).divide(divide, 2, 4);// 税额 = 含税金额 * (税率/(税率+1))
			excepttaxamount = inclutaxamount.subtract(taxamount);// 未税金额=含税金额 - 税额
			this.getModel().setValue("taxamount", taxamount, rowindex);
			this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
		}

		if (keyname.equals("ltaxrate")) {// 税率
			linclutaxamount = (getModel().getValue("linclutaxamount", rowindex)==null ? new BigDecimal(0) : (BigDecimal)getModel().getValue("linclutaxamount", rowindex)); 
			BigDecimal ltaxrateRe = ltaxrate.divide(new BigDecimal("100"));
			BigDecimal divide = new BigDecimal(1).add(ltaxrateRe);
			ltaxamount = linclutaxamount.multiply(ltaxrateRe).divide(divide, 2, 4);// 税额=含税金额*(税率/(税率+1))
			lexcepttaxamount = linclutaxamount.subtract(ltaxamount);// 未税金额=含税金额-税额
			this.getModel().setValue("ltaxamount", ltaxamount, rowindex);
			this.getModel().setValue("lexcepttaxamount", lexcepttaxamount, rowindex);
		}
		// 当备标的税率赋值
		if(keyname.equals("bd_taxrate")) {
			// A cleared tax-rate reference sets the rate to zero; a chosen one copies its taxrate
			// field into the row's numeric rate.
			Object newVal = changedata.getNewValue();
			if(newVal==null) {
				getModel().setValue("taxrate", new BigDecimal(0), rowindex);
			}else {// 否则取税率库中的税率值
				DynamicObject bd_taxrate = (DynamicObject)newVal;
				getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
			}
		}
		// 当最终的税率赋值
		if(keyname.equals("lbd_taxrate")) {
			// Same rule for the final entry's rate reference and ltaxrate.
			Object newVal = changedata.getNewValue();
			if(newVal==null) {
				getModel().setValue("ltaxrate", new BigDecimal(0), rowindex);
			}else {// 否则取税率库中的税率值
				DynamicObject bd_taxrate = (DynamicObject)newVal;
				getModel().setValue("ltaxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Column visibility and grid settings are applied once the data is bound.
		setPurTypeModelStatus();
	}

	private void setPurTypeModelStatus() {
		((Boolean) this.getView().getFormShowParameter().getCustomParam("isMaterialpur")).booleanValue();
		// isratebidding and bidType must be passed; bidType 0 takes the branch that hides
		// material, quantity and price columns, any other value hides content and cost rate
		// instead.
		boolean isratebidding = (boolean)this.getView().getFormShowParameter().getCustomParam("isratebidding");//费率报价
		int bidType = (int)this.getView().getFormShowParameter().getCustomParam("bidType");//招标类型
		if (bidType != 0) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "purentrycontent","costrate" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "lpurentrycontent","lcostrate" });
			EntryGrid supfinaldetailGrid = (EntryGrid) this.getControl("supfinaldetail");
			// Sets the grid column property l to 55 for the amount and rate columns of both
			// entries.
			supfinaldetailGrid.setColumnProperty("linclutaxamount", "l", 55);
			EntryGrid supbackdetailGrid = (EntryGrid) this.getControl("supbackdetail");
			supbackdetailGrid.setColumnProperty("inclutaxamount", "l", 55);
			// 含税金额默认禁用
			this.getView().setEnable(Boolean.FALSE, new String[] { "inclutaxamount" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "linclutaxamount" });
			supfinaldetailGrid.setColumnProperty("ltaxrate", "l", 55);
			supbackdetailGrid.setColumnProperty("taxrate", "l", 55);
			// For a rebm parent, bidType 1 hides the resource item columns and any other non-zero
			// type hides the material columns, so only one kind of item shows.
			if (StringUtils.equals("rebm", this.getView().getParentView().getModel().getDataEntityType().getAppId())) {
				if (bidType == 1) {
					this.getView().setVisible(Boolean.FALSE,new String[] { "resourceitem", "resitemname", "resourcemodel", "resourceunit" });
					this.getView().setVisible(Boolean.FALSE,new String[] { "lresourceitem", "lresitemname", "lresourcemodel", "lresourceunit" });
				} else {
					this.getView().setVisible(Boolean.FALSE,new String[] { "materialname", "materialid", "model", "unit" });
					this.getView().setVisible(Boolean.FALSE,new String[] { "lmaterialname", "lmaterialid", "lmodel", "lunit" });
				}
			}
		}else {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "materialid", "materialname", "materialdes", "model", "unit", "baseunit", "qty",
							"inclutaxprice", "bd_taxrate" });

			this.getView().setVisible(Boolean.FALSE,
					new String[] { "lmaterialid", "lmaterialname", "lmaterialdes", "lmodel", "lunit", "lbaseunit",
							"lqty", "linclutaxprice", "lbd_taxrate" });
			if (StringUtils.equals("rebm", this.getView().getParentView().getModel().getDataEntityType().getAppId())) {
				this.getView().setVisible(Boolean.FALSE,new String[] { "resourceitem", "resitemname", "resourcemodel", "resourceunit" });
				this.getView().setVisible(Boolean.FALSE,new String[] { "lresourceitem", "lresitemname", "lresourcemodel", "lresourceunit" });
			}
			// Without rate bidding the cost-rate columns are hidden; with it the amount and tax
			// columns of both entries are hidden instead, leaving the cost rate.
			if (!isratebidding) {// 不是费率报价
				this.getView().setVisible(Boolean.FALSE, new String[] { "costrate" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "lcostrate" });
			}else {// 是费率报价， 直接隐藏所有费用
				this.getView().setVisible(Boolean.FALSE,new String[] { "inclutaxamount", "taxrate", "taxamount", "excepttaxamount" });
				this.getView().setVisible(Boolean.FALSE,new String[] { "linclutaxamount", "ltaxrate","ltaxamount","lexcepttaxamount"});
			}
		}
	}
	
	/**
	 * @Description 校验物料信息、物料数量
	 * @param bidProjectId
	 */
	public String checkMaterialNumber(Long bidProjectId){
		StringBuilder checkMessage = new StringBuilder();
		// The full project is loaded for its bidtype and bidsection entries; bidType 0 skips the
		// check and returns an empty string.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,FormTypeConstants.getFormConstant("project",this.getClass()));
		int bidType = bidProject.getInt("bidtype");
		int entryCurrentRowIndex = (int) this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
		DynamicObject currencySection = this.getView().getParentView().getModel()
				.getEntryRowEntity("bidsection", entryCurrentRowIndex);
		// Only the parent's current section name is used for lookups, though the map below covers
		// every section of the project.
		String currentSectionName = currencySection.getString("sectionName");
		if(bidType!=0) {
			// 判断物料信息
			HashMap<String, BigDecimal> materialNumberMap =  new HashMap<>(16);
			// 基础页面明细信息
			DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
			for(DynamicObject bidSection : bidProjectSection) {
				DynamicObjectCollection projectEntryList = bidSection.getDynamicObjectCollection("projectentry");
				// 标段名称
				String sectionName = bidSection.getString("sectionName");
				for(DynamicObject projectEntry : projectEntryList) {
					// 采购数量
					BigDecimal purQty = projectEntry.getBigDecimal("qty");
					String materialDesc = null;
					String materialKey = null;
					// bidType 1 keys by material, any other non-zero type by resource item; both
					// add the row's description, with a blank one written as the text null.
					if(bidType == 1) {
						// 物料id
						DynamicObject material = projectEntry.getDynamicObject("materialid");
						materialKey = material.getString("id");
						// 物料描述
						materialDesc = projectEntry.getString("materialdes");
					}else {
						// 资源物料id
						DynamicObject resourceItem = projectEntry.getDynamicObject("resourceitem");
						materialKey = resourceItem.getString("id");
						// 资源物料描述
						materialDesc = projectEntry.getString("materialdes");
					}
					if(StringUtils.isBlank(materialDesc)) {
						materialDesc="null";
					}
					// The key is section_item_description, such as S1_1001_null for section S1,
					// material 1001 and no description; a later project row with the same key
					// replaces the earlier quantity.
					materialNumberMap.put(sectionName + "_" + materialKey +"_"+ materialDesc, purQty);
				}
			}
			
			DynamicObject dattaEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection supFinalDetailList = dattaEntity.getDynamicObjectCollection("supfinaldetail");
			for(DynamicObject supFinalDetail : supFinalDetailList) {
				// 供应商明细采购数量
				BigDecimal lQty = supFinalDetail.getBigDecimal("lqty");
				
				int seq = supFinalDetail.getInt("seq");
				
				String materialDec = null;
				String materialKey = null;
				if(bidType == 1) {
					// 物料id
					DynamicObject material = supFinalDetail.getDynamicObject("lmaterialid");
					materialKey = material.getString("id");
					// 物料描述
					materialDec = supFinalDetail.getString("lmaterialdes");
				}else {
					// 资源物料id
					DynamicObject resourceItem = supFinalDetail.getDynamicObject("lresourceItem");
					materialKey = resourceItem.getString("id");
					// 物料描述
					materialDec = supFinalDetail.getString("lmaterialdes");
				}
				
				if(StringUtils.isBlank(materialDec)) {
					materialDec ="null";
				}
				
				// A page row with no matching project row is compared with zero, so any positive
				// quantity is reported.
				BigDecimal projectMaterialNumber = materialNumberMap.getOrDefault(currentSectionName + "_" + materialKey +"_"+ materialDec, BigDecimal.ZERO);
				// Because of getOrDefault only lQty can be null here. A row with no quantity is
				// skipped, and the check goes on with the next row.
				if(lQty == null || projectMaterialNumber == null) {
					continue;
				}
				// Only a quantity above the project quantity is reported: with 10 in the project,
				// 12 adds a message naming the row's seq and 10, while 10 passes. Messages are
				// appended with no separator.
				int k = lQty.subtract(projectMaterialNumber).compareTo(BigDecimal.ZERO);
				if(k>0) {
					String message = String.format(ResManager.loadKDString("第%1$s行分录的数量应小于等于%2$s。", "BidDecisionPurDetailEdit_16", "scm-bid-formplugin", new Object[0]), seq,projectMaterialNumber);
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
		// Only the save confirmation answered Yes returns the data; any other answer leaves the
		// page open with its edits.
		if("save".equals(callBackId)&&MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			this.returnDataToParent();
		}
	}
	
	/**
	 * Packs the result into a single-element array: resultMap carries the row index, supplier,
	 * section id and name, the backup rows as a list and the final rows as a keyed map.
	 */
	protected void returnDataToParent() {
		Object[] resultObject = new Object[1];
		Map<String, Object> resultDetailMap;
		Map<String, Object> resultMap = new HashMap<>();
		List<Map<String, Object>> resultList = new ArrayList<>(16);
		Map<String,Map<String, Object>> finalResultMap =  new HashMap<>(16); 
		DynamicObject purdetailmain = this.getModel().getDataEntity(true);
		DynamicObjectCollection finalPurDetails = purdetailmain.getDynamicObjectCollection("supfinaldetail");
		DynamicObjectCollection backPurDetails = purdetailmain.getDynamicObjectCollection("supbackdetail");
		int entryCurrentRowIndex = (int) this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
		String supplierid = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
		resultMap.put("entryCurrentRowIndex", entryCurrentRowIndex);
		resultMap.put("supplierid", supplierid);
		String sectionId = (String)this.getView().getFormShowParameter().getCustomParam("sectionId");
		resultMap.put("sectionId", sectionId);
		String sectionName = (String)this.getView().getFormShowParameter().getCustomParam("sectionName");
		resultMap.put("sectionName", sectionName);
		int bidType = (int)this.getView().getFormShowParameter().getCustomParam("bidType");
		getFinalPurDetailMap(finalPurDetails,finalResultMap,supplierid,bidType);

		// Every backup row on the page is sent; missing references and texts become empty strings,
		// and references are sent as id strings.
		for (DynamicObject backPurDetail:backPurDetails) {
			resultDetailMap = new HashMap<>();
			resultDetailMap.put("purentrycontent",backPurDetail.getString("purentrycontent")==null?"" :backPurDetail.getString("purentrycontent"));
			resultDetailMap.put("purentryprojectid",backPurDetail.getDynamicObject("purentryproject")==null?"" :backPurDetail.getDynamicObject("purentryproject").getString("id"));
			resultDetailMap.put("materialid",backPurDetail.getDynamicObject("materialid")==null?"" :backPurDetail.getDynamicObject("materialid").getString("id") );
			resultDetailMap.put("materialdes",backPurDetail.getString("materialdes")==null?"" :backPurDetail.getString("materialdes"));
			resultDetailMap.put("inclutaxprice", backPurDetail.get("inclutaxprice"));
			resultDetailMap.put("inclutaxamount",backPurDetail.get("inclutaxamount"));
			resultDetailMap.put("bd_taxrate",backPurDetail.get("bd_taxrate"));
			resultDetailMap.put("taxrate",backPurDetail.get("taxrate"));
			resultDetailMap.put("qty",backPurDetail.get("qty"));
			resultDetailMap.put("taxamount",backPurDetail.get("taxamount"));
			resultDetailMap.put("excepttaxamount",backPurDetail.get("excepttaxamount"));
			resultDetailMap.put("costrate",backPurDetail.get("costrate"));
			// The resource item id is added only when bidType is 2.
			if(bidType==2) {
				resultDetailMap.put("resourceitem", backPurDetail.getDynamicObject("resourceitem")==null?"" :backPurDetail.getDynamicObject("resourceitem").getString("id"));
			}
			resultList.add(resultDetailMap);
		}
		resultMap.put("resultList", resultList);
		resultMap.put("finalResultList", finalResultMap);
		resultObject[0] = resultMap;
		// The data is handed back before the success message is shown and the page is closed.
		this.getView().returnDataToParent(resultObject);
		this.getView().showMessage(ResManager.loadKDString("定标明细保存成功。", "BidDecisionPurDetailEdit_20", "scm-bid-formplugin",new Object[0]));
		this.getView().close();
	}
	
	/**
	 * Keys each final row by supplier, content, project pk, material pk, description and, for
	 * bidType 2, resource item pk, joined with no separator and skipping missing parts; supplier
	 * 5, content C, project 7, material 9 and description D give 5C79D. Rows with the same key
	 * overwrite each other, so the last one wins.
	 */
	protected void getFinalPurDetailMap(DynamicObjectCollection finalPurDetails,Map<String, Map<String, Object>> finalResultMap,String supplierid,int bidType) {
		Map<String, Object> resultDetailMap;
		for (DynamicObject finalPurDetail:finalPurDetails) {
			resultDetailMap = new HashMap<>();
			StringBuilder sb = new StringBuilder();
			sb.append(supplierid);
			String lpurentrycontent = finalPurDetail.getString("lpurentrycontent");
			if(lpurentrycontent != null) {
				sb.append(lpurentrycontent);
			}
			resultDetailMap.put("lpurentrycontent", lpurentrycontent);
			DynamicObject lpurentryproject  = finalPurDetail.getDynamicObject("lpurentryproject");
			if(lpurentryproject != null) {
				sb.append(lpurentryproject.getPkValue());
			}
			// Unlike the backup rows, project, material and resource item are stored here as the
			// reference objects themselves, not as id strings.
			resultDetailMap.put("lpurentryprojectid", lpurentryproject);
			DynamicObject lmaterialid  = finalPurDetail.getDynamicObject("lmaterialid");
			if(lmaterialid != null) {
				sb.append(lmaterialid.getPkValue());
			}
			resultDetailMap.put("lmaterialid", lmaterialid);
			
			String lmaterialdes = finalPurDetail.getString("lmaterialdes");
			if(lmaterialdes != null) {
				sb.append(lmaterialdes);
			}
			if(bidType==2) {
				DynamicObject lresourceitem  = finalPurDetail.getDynamicObject("lresourceitem");
				resultDetailMap.put("lresourceitem", lresourceitem);
				if(lresourceitem != null) {
					sb.append(lresourceitem.getPkValue());
				}
			}
			resultDetailMap.put("lmaterialdes",lmaterialdes );
			resultDetailMap.put("linclutaxprice", finalPurDetail.get("linclutaxprice"));
			resultDetailMap.put("linclutaxamount",finalPurDetail.get("linclutaxamount"));
			resultDetailMap.put("lbd_taxrate",finalPurDetail.get("lbd_taxrate"));
			resultDetailMap.put("ltaxrate",finalPurDetail.get("ltaxrate"));
			resultDetailMap.put("lqty",finalPurDetail.get("lqty"));
			resultDetailMap.put("ltaxamount",finalPurDetail.get("ltaxamount"));
			resultDetailMap.put("lexcepttaxamount",finalPurDetail.get("lexcepttaxamount"));
			resultDetailMap.put("lcostrate", finalPurDetail.get("lcostrate"));
			finalResultMap.put(sb.toString(), resultDetailMap);
		}
	}
}
