/*
 * Drives the edit form of a multi-supplier question clarification bill, in which each bid section
 * row carries its own supplier entry rows. On load it fills a new bill from the caller's custom
 * parameters and builds section rows from the project's bid-open record, then sets buttons and
 * field locks from billstatus and publicstatis. Candidate suppliers come from addSupplier, which
 * takes the tendered, valid suppliers of the focused section and removes those already tied to
 * other open clarifications. The F7 picker and both selector dialogs use that set, and
 * closedCallBack appends the chosen supplier to the focused section. Operations are gated in
 * beforeDoOperation and the view is refreshed in afterDoOperation; getAppId's service app id
 * prefixes entity names such as _multiquestclarify and _bidopen, so the same code serves the bid
 * and rebm apps.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;

/**
 * Serves as the bill plug-in and also as the cell-click and F7 listener for its own controls;
 * besides the helpers and constants below it keeps no per-bill state, so every handler reads the
 * current values from the model.
 */
public class MultipleChoiceQuestionClarifyEdit extends AbstractBillPlugIn implements CellClickListener, BeforeF7SelectListener {

	/**
	 * Helper used to fill the supplier combo on bind and to check the bid evaluation status before
	 * send or unsubmit.
	 */
	protected final QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();
	/**
	 * Service whose checkRepeatedSupplier result propertyChanged uses to reject a supplier that
	 * already has an open clarification.
	 */
	protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

	/**
	 * Action id of the ordinary supplier list's close callback; closedCallBack matches it to send
	 * the returned selection to entryAddSupplier.
	 */
	protected String ADD_SUPPLIER_ACTION_ID = "addsupplier";
	
	protected static final String BAR_SEND = "bar_send";//发送
	protected static final String BAR_UNSUBMIT = "bar_unsubmit";//撤销
	protected static final String BAR_SAVE = "bar_save";//保存

	@Override
	public void registerListener(EventObject e) {
		// Both grids report cell clicks to cellClick. The F7 listener on clarifysupplier lets
		// beforeF7Select narrow the picker to the candidates from addSupplier.
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("multiclarifyentry");
		entryGrid.addCellClickListener(this);
		
		entryGrid = (EntryGrid)this.getView().getControl("supplierentry");
		entryGrid.addCellClickListener(this);
		
		final BasedataEdit clarifysupplier = (BasedataEdit) this.getControl("clarifysupplier");
		clarifysupplier.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
	
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		OperationStatus status = showParameter.getStatus();
		DynamicObject dataModel = this.getModel().getDataEntity();

		// 质疑类型
		String openType = (String) showParameter.getCustomParam("opentype");
		// A new bill is filled from the caller's custom parameters: project, clarification type
		// and open type, the last two both taken from the opentype parameter.
		if (OperationStatus.ADDNEW.equals(status)) {
			Object bidPrjoctId = showParameter.getCustomParam("bidproject");
			this.getModel().setValue("bidproject", bidPrjoctId);
			
			this.getModel().setValue("clarifytype", openType);
			this.getModel().setValue("opentype", openType);
			DynamicObject org;
			// The org parameter is optional; when it is absent the org field keeps whatever
			// default the model gave it.
			if(showParameter.getCustomParam("org") != null){
				org = BusinessDataServiceHelper.loadSingle(showParameter.getCustomParam("org").toString(),"bos_org");
				this.getModel().setValue("org", org);
			}
			// dealSection builds the section rows from the bid-open record, but only while
			// billstatus is blank or SAVED.
			dealSection();
		} else {
			// Existing bills already hold their section rows, so only the problem-record text and
			// the section grid layout are set.
			addSelectQuery();
		}
		
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		boolean checkboxfield = dataEntity.getBoolean("checkboxfield");
		// openType comes from the show parameter rather than the bill, so a bill reopened without
		// an opentype parameter skips filling the combo.
		if(checkboxfield && openType != null){
			final ComboEdit comboEdit = (ComboEdit) this.getView().getControl("clarifysupplier1");
			final DynamicObject bidProject = dataModel.getDynamicObject("bidproject");
			this.questionClarifyUtil.setComboEditValuesByBidProjectId(getAppId(), comboEdit, bidProject, openType);
		}
		Map historyMap = null;
		// Copies the four source-bill ids when the caller passes a non-empty historyMap; a missing
		// or empty map leaves those fields unchanged.
		if(showParameter.getCustomParam("historyMap") != null && (historyMap = (Map) showParameter.getCustomParam("historyMap")) != null && historyMap.size() >0){
			this.getModel().setValue("bidevaluationid",historyMap.get("bidevaluationid"));
			this.getModel().setValue("supplierinvitationid",historyMap.get("supplierinvitationid"));
			this.getModel().setValue("bidpublishid",historyMap.get("bidpublishid"));
			this.getModel().setValue("bidopenid",historyMap.get("bidopenid"));
		}
		// Clears the dirty flag so that the values set above do not count as user edits.
		this.getModel().setDataChanged(false);
	}
	
	public void addSelectQuery(){
		// 设置所有供应商行的问题记录为查看
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
		
		Iterator<DynamicObject> iterator = bidsections.iterator();
		while(iterator.hasNext()){
			
			DynamicObject next = iterator.next();
			DynamicObjectCollection supplierentry = next.getDynamicObjectCollection("supplierentry");
			Iterator<DynamicObject> entryIter = supplierentry.iterator();
			while(entryIter.hasNext()){
				DynamicObject next2 = entryIter.next();
				// Fixed text for each supplier row's problem-record cell; cellClick treats a click
				// on this column as a request to open the linked single clarification.
				next2.set("promblerecord",ResManager.loadKDString("查看", "MultipleChoiceQuestionClarifyEdit_0", "scm-bid-formplugin"));
			}
		}
		
		// The rows were changed on the data objects directly, so the grid has to be redrawn before
		// it shows the new text.
		this.getView().updateView("supplierentry");

		// 默认选中第一行
		EntryGrid entryGrid = this.getControl("bidsection");
		// Selecting row 0 gives getCurSectionEntry a focus row to read when the bill has several
		// sections.
		entryGrid.selectRows(0, true);

		// 根据是否有多个标段来决定是否要显示标段的列表信息
		boolean aBoolean = this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("enablemultisection");
		// Projects without multiple sections hide the section grid and collapse the left pane,
		// leaving only the supplier entry in view.
		if (!aBoolean) {
			this.getView().setVisible(Boolean.FALSE, "bidsection");

			SplitContainer splitContainer = this.getControl("sectionsplitcontainer");
			splitContainer.changeFlexStatus(SplitDirection.left, true);

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	
		this.controlBtnByPortalEnable();//按单据状态控制按钮
		this.controlClarifyTypeCanEdit();//质疑类型的可编辑性
				
		DynamicObject dataEntity = getView().getModel().getDataEntity(true);
		String billstatus = dataEntity.getString("billstatus");
			
		// The problem-record column and its status column are shown for UNCLARIFIED bills, and for
		// other bills only when publicstatis is S.
		if("UNCLARIFIED".equals(billstatus)){
			this.getView().setVisible(Boolean.TRUE, "promblerecord","qcbillstatus");
		}else{
			String publicstatis = dataEntity.getString("publicstatis");
			if("S".equals(publicstatis)){
				this.getView().setVisible(Boolean.TRUE, "promblerecord","qcbillstatus");
			}else{
				this.getView().setVisible(Boolean.FALSE, "promblerecord","qcbillstatus");
			}
		}
		
		long bidOpenId = dataEntity.getLong("bidopenid");
		String openType = dataEntity.getString("opentype");
		// A dark evaluation hides the real supplier column and one toolbar item so that only dark
		// names show; otherwise the dark name column and the other toolbar item are hidden.
		boolean isDark = BidDarkUtil.isDarkEvaluation(this.getAppId(),bidOpenId, openType);
		if(isDark){
			this.getView().setVisible(false, "advconbaritemap4" , "clarifysupplier");
		}else{
			this.getView().setVisible(false, "advconbaritemap2", "clarifysupdarkname");
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate)e.getSource();
		String operateKey = operate.getOperateKey();
		// These operations reload the bill, so row 0 of the section grid is selected again to
		// restore a focus row; this runs even when the operation failed.
		if("unsubmit".equals(operateKey)||"unaudit".equals(operateKey)|| "submit".equals(operateKey)){
			EntryGrid entryGrid = this.getControl("bidsection");
			entryGrid.selectRows(0, true);

		}
		
		OperationResult opResult = e.getOperationResult();
		// A failed operation stops here and leaves the buttons as they were.
		if (opResult != null && !opResult.isSuccess()) {
			return ;
		}
		
		if("send".equals(operateKey)){
			// After sending, the bill is switched to view mode and reloaded so it shows the saved
			// state.
			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().invokeOperation("refresh");

		}
		if("unsubmit".equals(operateKey)){
			this.getView().setStatus(OperationStatus.EDIT);
		}

		// An empty candidate set shows the tip and returns, so controlBtnByPortalEnable is not run
		// for this operation.
		if ("suppliernew".equals(operateKey)) {
			Set<Object> ids = this.addSupplier();
			if (ids != null && ids.size() > 0) {
				this.showBDSupplierForm(ids);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("供应商存在待澄清问题，不允许发起新的质疑。", "MultipleChoiceQuestionClarifyEdit_11", "scm-bid-formplugin"));
				return;
			}
		}
		
		if ("supplierdarknew".equals(operateKey)) {
			Set<Object> ids = this.addSupplier();
			if (ids != null && ids.size() > 0) {
				this.showDarkSupplierSelectFrom(ids);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("供应商存在待澄清问题，不允许发起新的质疑。", "MultipleChoiceQuestionClarifyEdit_11", "scm-bid-formplugin"));
				return;
			}
		}
		
		// Buttons are recomputed after each successful operation, because most of them change
		// billstatus or publicstatis.
		this.controlBtnByPortalEnable();//按单据状态控制按钮
		if("unsend".equals(operateKey)){
			this.getView().invokeOperation("refresh");
		}
	}
	
	/**
	 * Opens the modal dark-supplier picker for the focused section. The bid app uses its own form
	 * and every other app uses the rebm form; the picker's return value reaches
	 * entryAddSupplierDark through the darkSupplierAdd callback.
	 */
	private void showDarkSupplierSelectFrom(Set<Object> ids) {
		String formId = "";
		String appId = this.getAppId();
		FormShowParameter formShowParameter = new FormShowParameter();
		if("bid".equals(appId)){
			formId = "bid_clarydarksupselect";
		}else{
			formId = "rebm_clarydarksupselect";
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		long bidEvaluationId = dataEntity.getLong("bidevaluationid");
		// The section name goes to the picker with the evaluation id, so it can show the dark
		// names that belong to that section.
		DynamicObject curSectionEntry = getCurSectionEntry(dataEntity);
		String sectionName = curSectionEntry.getString("sectionname");
		
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("supplierIds", ids);
		formShowParameter.setCustomParam("bidEvaluationId", bidEvaluationId);
		formShowParameter.setCustomParam("appId", appId);
		formShowParameter.setCustomParam("sectionName", sectionName);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "darkSupplierAdd"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Set<Object> ids = this.addSupplier();
		if (ids != null && ids.size() > 0) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = new ArrayList<QFilter>();
			QFilter idFilter = new QFilter("id", "in", ids);
			qFilters.add(idFilter);
			showParameter.getListFilterParameter().setQFilters(qFilters);
			// Marks the list so it also shows blacklisted suppliers, as long as they are in the
			// candidate set.
			showParameter.setCustomParam("isIncludeBlack", Boolean.TRUE);
		} else {
			beforeF7SelectEvent.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("供应商存在待澄清问题，不允许发起新的质疑。", "MultipleChoiceQuestionClarifyEdit_11", "scm-bid-formplugin"));
		}
	}
	
	public String filterClarify() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		getCurSectionEntry(dataEntity);
		DynamicObject clarifytype = dataEntity.getDynamicObject("clarifytype");
		String appId = this.getAppId();
		String formId = appId + "_multiquestclarify";
		Set<String> statusSet = new HashSet<String>();
		statusSet.add("UNCLARIFIED");
		statusSet.add("A");
		QFilter statusQFilter = new QFilter("billstatus", "in", statusSet);
		QFilter projectFilter = new QFilter("bidproject", "=", dataEntity.getDynamicObject("bidproject").getPkValue());
		QFilter optype = new QFilter("clarifytype", "=", clarifytype);
		BusinessDataServiceHelper.load(formId, "id,clarifysupplier", new QFilter[] { statusQFilter, projectFilter, optype });

		return "";
	}

	/**
	 * 添加供应商筛选，获取已开标供应商信息，去除会在本次质疑中发起质疑的供应商
	 */
	public Set<Object> addSupplier() {
		// Builds the set from the focused section in three steps. Start with the bid-open
		// suppliers that tendered and are not invalid, then drop suppliers used in other
		// multi-supplier clarifications, then drop those with an UNCLARIFIED single clarification.
		// Example: the bid open lists 1, 2 and 3 for "Lot 2", and row 2 is already in this bill,
		// giving {1,3}. Another open multi bill on "Lot 2" holds 3, giving {1}. A single
		// clarification "1&&X&&Lot 2" then removes 1, so the empty result makes callers show the
		// tip.
		Set<Object> ids = new HashSet<Object>();
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObject curSectionEntry = getCurSectionEntry(dataEntity);
		String sectionName = curSectionEntry.getString("sectionname");
		DynamicObjectCollection supplierentry = curSectionEntry.getDynamicObjectCollection("supplierentry");
		String key_clarifysupplier = "clarifysupplier";
		Iterator<DynamicObject> supplierIter = supplierentry.iterator();
		Set<Object> existsIds = new HashSet<Object>();
		while (supplierIter.hasNext()) {
			DynamicObject supplierRow = supplierIter.next();
			// A row with no supplier fails on getPkValue, and the caught exception skips that row
			// without adding anything.
			try {
				if (supplierRow == null) {
					continue;
				}
				existsIds.add(supplierRow.getDynamicObject(key_clarifysupplier).getPkValue());
			} catch (Exception e) {

			}
		}

		Object bidproject = dataEntity.getDynamicObject("bidproject").getPkValue();
		// 获取已经开标的标的供应商id
		String appId = this.getAppId();
		String bidopenid = dataEntity.getString("bidopenid");
		// bidopenid is stored as text and parsed to a long before the bid-open record is loaded,
		// so a blank value throws NumberFormatException.
		DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(bidopenid)), appId + "_bidopen");
		DynamicObjectCollection bidsections = bidevaluation.getDynamicObjectCollection("bidsection");
		Iterator<DynamicObject> bidIter = bidsections.iterator();
		while (bidIter.hasNext()) {
			DynamicObject row = bidIter.next();
			String bidOpSectionname = row.getString("sectionname");
			// A section with a blank name is matched under the default section name, the same
			// default dealSection gives to new rows.
			if (StringUtils.isBlank(bidOpSectionname)) {
				bidOpSectionname = ResManager.loadKDString("标段一", "MultipleChoiceQuestionClarifyEdit_2", "scm-bid-formplugin");
			}
			if (!sectionName.equals(bidOpSectionname)) {
				continue;
			}
			DynamicObjectCollection bidOpenSupplierEntry = row.getDynamicObjectCollection("supplierentry");
			Iterator<DynamicObject> iterator = bidOpenSupplierEntry.iterator();
			while (iterator.hasNext()) {
				DynamicObject supplierRow = iterator.next();
				Object pkValue = supplierRow.getDynamicObject("supplier").getPkValue();
				boolean supplier_isinvalid = supplierRow.getBoolean("supplier_isinvalid");
				boolean supplier_istender = supplierRow.getBoolean("supplier_istender");
				if (supplier_istender && !supplier_isinvalid && !existsIds.contains(pkValue)) {
					ids.add(pkValue);
				}
			}
			// Only the first bid-open section whose name matches is used.
			break;
		}

		// 排除同一标段中其他多方质疑单已选的供应商
		String clarifytype = dataEntity.getString("clarifytype");
		QFilter projectQfilter = new QFilter("bidproject", "=", bidproject);
		QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", clarifytype);
		// The OR keeps every bill except those whose billstatus is A and publicstatis is S at the
		// same time, so a bill that is both audited and published no longer reserves its
		// suppliers.
		QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
		billStatusFilter = billStatusFilter.or(new QFilter("publicstatis", "!=", "S"));
		DynamicObject[] multiquestclarify = BusinessDataServiceHelper.load(appId + "_multiquestclarify", "id,bidsection,bidsection.sectionname,bidsection.supplierentry,bidsection.supplierentry.clarifysupplier",
				new QFilter[] { projectQfilter, clarifyTypeFilter, billStatusFilter });
		if (multiquestclarify != null && multiquestclarify.length > 0) {
			for (DynamicObject mult : multiquestclarify) {
				// Each matching bill is loaded again in full to read its section and supplier
				// rows.
				DynamicObject mulDb = BusinessDataServiceHelper.loadSingle(mult.getPkValue(), appId + "_multiquestclarify");
				DynamicObjectCollection multBids = mulDb.getDynamicObjectCollection("bidsection");
				for (DynamicObject multBid : multBids) {
					if (!multBid.getString("sectionname").equals(sectionName)) {
						continue;
					}
					// Bills with status INVALIDXX reserve none of their suppliers.
					if(mulDb.getString("billstatus").equals("INVALIDXX")){
						continue;
					}
					DynamicObjectCollection multSupplierEntry = multBid.getDynamicObjectCollection("supplierentry");
					for (DynamicObject row : multSupplierEntry) {
						if (row.getDynamicObject(key_clarifysupplier) == null) {
							continue;
						}
						Object pkValue = row.getDynamicObject(key_clarifysupplier).getPkValue();
						ids.remove(pkValue);
					}
				}
			}
		}

		// 单一澄清查询条件
		QFilter promstatus = new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue());
		// Single clarifications of the same project and clarification type that are still
		// UNCLARIFIED are read here, with the supplier stored as one text value.
		DynamicObject[] latestDatas = BusinessDataServiceHelper.load(appId + "_questionclarify", "id,clarifysupplier", new QFilter[] { projectQfilter, clarifyTypeFilter, promstatus });
		if (latestDatas != null && latestDatas.length > 0) {
			for (DynamicObject row : latestDatas) {
				String clarifysupplierName = row.getString("clarifysupplier");
				// Single clarification rows store the supplier as
				// "supplierId&&supplierName&&sectionName"; fewer than three parts means the row
				// carries no section name, so it is matched against the default section name. For
				// example, "1001&&Acme&&Lot 2" matches only when the focused section is named "Lot
				// 2".
				String[] target = clarifysupplierName.split("&&");
				String csectionName = "";
				if (target.length < 3) {
					csectionName = ResManager.loadKDString("标段一", "MultipleChoiceQuestionClarifyEdit_2", "scm-bid-formplugin");
				} else {
					csectionName = target[2];
				}
				if (StringUtils.equals(csectionName, sectionName)) {
					String pkValue = clarifysupplierName.split("&&")[0];
					// The id part is parsed to a long, so it is found only if the candidate set
					// holds the primary keys as Long values.
					if(ids.contains(Long.parseLong(pkValue))){
						ids.remove(Long.parseLong(pkValue));
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Opens the supplier list for the candidate ids. The rebm app uses the qualified-supplier list
	 * with the bill's org passed as selectorgId; every other app uses bd_supplier with a fixed
	 * group standard. The selection returns through the ADD_SUPPLIER_ACTION_ID callback.
	 */
	protected void showBDSupplierForm(Set<Object> pkids) {
		String formId = null;
		String appId = this.getAppId();
		if(appId.equals("rebm")){
			formId = "resm_official_supplier";//resm_official_supplier	资审供应商列表功能
		}else{
			formId = "bd_supplier";
		}
		final ListShowParameter para = ShowFormHelper.createShowListForm(formId, false);
		para.setShowUsed(true);
		para.setShowQuickFilter(true);
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if(appId.equals("rebm")){
				// Needs the bill's org to be set, since getPkValue is called on it directly.
				para.setCustomParam("selectorgId", org.getPkValue());
				if (pkids != null && pkids.size() > 0) {
					para.setCustomParam("isIncludeBlack", Boolean.TRUE);
				}
		}else{
			//默认选择该标准为招标默认的基础分组
			para.setCustomParam("groupStandard", "716529547008326656");
		}

		final List<QFilter> qFilters = new ArrayList<QFilter>();
		// The id filter limits the list to the candidates, whatever group or org filter the list
		// itself applies.
		qFilters.add(new QFilter("id", "in", pkids));
		para.getListFilterParameter().setQFilters(qFilters);
		final CloseCallBack closeCallBack = new CloseCallBack(this, this.ADD_SUPPLIER_ACTION_ID);
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// A null return value means the dialog closed without a selection, and then nothing is
		// added.
		super.closedCallBack(closedCallBackEvent);
		final String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null && this.ADD_SUPPLIER_ACTION_ID.equals(actionId)) {
			this.entryAddSupplier(closedCallBackEvent);
		} else if(returnData != null && "darkSupplierAdd".equals(actionId)){
			this.entryAddSupplierDark(closedCallBackEvent);
		}
	}

	/**
	 * The dark picker returns a single object holding the dark name and the real supplier id. The
	 * bid app loads the supplier from bd_supplier and other apps from the qualified-supplier
	 * entity, and the new row stores both values in the focused section.
	 */
	private void entryAddSupplierDark(ClosedCallBackEvent closedCallBackEvent) {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObject curSectionEntry = getCurSectionEntry(dataEntity);
		// 获取到对应的供应商信息
		DynamicObjectCollection supplierentry = curSectionEntry.getDynamicObjectCollection("supplierentry");
		DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
		String supplierDarkName = returnData.getString("supplierdarkname");
		long supplierId = returnData.getLong("supplierid");
		DynamicObject supplier = null;
		if(this.getAppId().equals("bid")){
			supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
		}else{
			supplier = BusinessDataServiceHelper.loadSingle(supplierId, "resm_official_supplier");	
		}	
		// The row is added to the section that has focus now, which should be the section the
		// picker was opened for.
		DynamicObject addNew = supplierentry.addNew();
		addNew.set("clarifysupdarkname", supplierDarkName);
		addNew.set("clarifysupplier", supplier);
		this.getView().updateView("supplierentry");
	}

	/**
	 * Appends one supplier row to the focused section from the list's return value. The supplier
	 * is loaded from the qualified-supplier entity for rebm and from bd_supplier for every other
	 * app.
	 */
	public void entryAddSupplier(ClosedCallBackEvent closedCallBackEvent) {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObject curSectionEntry = getCurSectionEntry(dataEntity);
		
		// 获取到对应的供应商信息
		DynamicObjectCollection supplierentry = curSectionEntry.getDynamicObjectCollection("supplierentry");
		ListSelectedRowCollection supplierList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		// Only the first selected row is used, so a multi-row selection adds a single supplier.
		final Object primaryKeyValue = supplierList.get(0).getPrimaryKeyValue();
		DynamicObject supplier = null;
		if(this.getAppId().equals("rebm")){
			supplier = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "resm_official_supplier");	
		}else{
			 supplier = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bd_supplier");
		}
	
		final DynamicObject addNew = supplierentry.addNew();
		addNew.set("clarifysupplier", supplier);
		this.getView().updateView("supplierentry");
	}

	@Override
	/* 操作前校验 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("send".equals(operateKey) || "unsubmit".equals(operateKey)) {
			// 单据状态逻辑校验 检查向供应商发起质疑或撤消质疑时的评标状态
			final IDataModel model = this.getModel();
			final DynamicObject bidProject = (DynamicObject) model.getValue("bidproject");
			final Object bidprojectId = bidProject.getPkValue();
			final String openType = (String) model.getValue("opentype");

			// The util returns a message when the evaluation status forbids the operation and null
			// when it is allowed.
			final String notification = this.questionClarifyUtil.checkBidEvalStatusCanSendOrUnSubmmit(bidprojectId, openType,
					operateKey);

			if (notification != null) {
				this.getView().showTipNotification(notification);
				args.setCancel(true);
				return;
			}

			DynamicObject org = bidProject.getDynamicObject("org");
			Long orgId = (Long) org.getPkValue();
			String appId = this.getView().getFormShowParameter().getServiceAppId();

			// 撤销权限校验
			if ("unsubmit".equals(operateKey)) {
				// 校验“质疑/澄清单撤回”权限
				boolean hasPermission = PermissionHepler.checkPermission("QXX0010", orgId, appId,FormTypeConstants.getFormConstant("multiquestclarify", this.getClass()));
				if (!hasPermission) {
					this.getView().showTipNotification(ResManager.loadKDString("当前用户没有质疑/澄清的撤销权限。","MultipleChoiceQuestionClarifyEdit_4", "scm-bid-formplugin"));
					args.setCancel(true);
					return;
				}
			}
		}

		// 校验 '待澄清问题' 分录不能为空
		if (("send".equals(operateKey) || "save".equals(operateKey) || "submit".equals(operateKey)) && !this.checkMulticlarifyEntry()) {
			this.getView().showTipNotification(ResManager.loadKDString("待澄清问题分录不能为空。","MultipleChoiceQuestionClarifyEdit_5", "scm-bid-formplugin"));
			args.setCancel(true);
			return;
		}

		// ‘发送’、‘保存’、‘提交’单据操作拦截
		if ("send".equals(operateKey) || "save".equals(operateKey) || "submit".equals(operateKey)) {
			DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
			Object bidprojectId = bidProject.getPkValue();

			// 存在未审核完成的供应商淘汰单时不允许操作
			QFilter qTaotaiPro = new QFilter("bidproject", "=", bidprojectId);
			// Any supplier elimination bill of the project whose billstatus is not C blocks send,
			// save and submit.
			QFilter qTaotaiSta = new QFilter("billstatus", "!=", "C");
			boolean exists = QueryServiceHelper.exists(this.getAppId()+"_supplierinvalid", new QFilter[] { qTaotaiPro, qTaotaiSta });
			if (exists) {
				this.getView().showTipNotification(ResManager.loadKDString("存在没有审核完成的供应商淘汰单据，请及时处理。","MultipleChoiceQuestionClarifyEdit_16", "scm-bid-formplugin"));
				args.setCancel(true);
				return;
			}

		}
		// Unaudit is refused when the bill is flagged as a letter and a query letter already
		// references this bill's id, or when the bill is published.
		if ("unaudit".equals(operateKey)) {
			final Object selectedCplAcceId = this.getView().getModel().getDataEntity(true).getPkValue();
			boolean isletter = this.getView().getModel().getDataEntity(true).getBoolean("isletter");
			if (isletter) {
				// The query-letter entity depends on the app; see getQueryLetter.
				final boolean queryid = QueryServiceHelper.exists(this.getQueryLetter(), new QFilter[] { new QFilter("queryid", "=", selectedCplAcceId) });
				if (queryid) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("已存在关联的质疑函，不允许反审核。","MultipleChoiceQuestionClarifyEdit_17", "scm-bid-formplugin"));
					return;
				}
			}
			String publicstatis = this.getView().getModel().getDataEntity(true).getString("publicstatis");
			if ("S".equals(publicstatis)) {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("处于发布状态，不允许反审核。","MultipleChoiceQuestionClarifyEdit_18", "scm-bid-formplugin"));
				return;
			}
		}
	}

	/**
	 * Returns true as soon as one section has at least one supplier row. A bill with no sections,
	 * or only empty ones, returns false, and beforeDoOperation then blocks send, save and submit.
	 */
	public boolean checkMulticlarifyEntry() {
		boolean result = false;
		DynamicObjectCollection bidsections = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
		Iterator<DynamicObject> iterator = bidsections.iterator();
		while(iterator.hasNext()){
			DynamicObject next = iterator.next();
			DynamicObjectCollection supplierentry = next.getDynamicObjectCollection("supplierentry");
			if(supplierentry.size() > 0){
				result = true;
			}
			
			if(result){
				break;
			}
		}
		return result;
	}

	public void cellDoubleClick(CellClickEvent event) {
	}

	@Override
	public void cellClick(final CellClickEvent event) {
		// A negative row index means the click was not on a data row, so it is ignored.
		int row = event.getRow();
		if (row < 0) {
			return;
		}
		String itemName = event.getFieldKey();
		if("promblerecord".equals(itemName)){
		
			// The row index is taken from the supplier grid, because only that grid has the
			// problem-record column.
			DynamicObject multiclarifyentry = this.getModel().getEntryRowEntity("supplierentry",row);
			BillShowParameter showParameter = new BillShowParameter();
			// Opens the single clarification linked to this supplier row in view mode; a row
			// without questclarifyid fails here.
			Object questclarifyid = multiclarifyentry.getDynamicObject("questclarifyid").getPkValue();
			String formId = this.getAppId() + "_" + "questionclarify";
			showParameter.setFormId(formId);
			showParameter.setPkId(questclarifyid);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}

	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 供应商不能重复
		final ChangeData cd = e.getChangeSet()[0];
		final Object newVal = cd.getNewValue();
		final Object oldVal = cd.getOldValue();
		if (newVal != null && newVal.equals(oldVal)) {
			return;
		}

		final String filedName = e.getProperty().getName();
		if ((newVal != null) && StringUtils.equals(filedName, "clarifysupplier")) {

			final DynamicObject clarifysupplier = (DynamicObject) newVal;
			int index = cd.getRowIndex();
			// 非分录行的变更不处理
			if (index == -1) {
				return;
			}

			DynamicObject dataModel = this.getModel().getDataEntity(true);
			DynamicObject bidProject = dataModel.getDynamicObject("bidproject");
			String openType = dataModel.getString("opentype");
			// A supplier counts as repeated when the service finds another clarification for the
			// same project and open type.
			Boolean checkRepeatedSupplier = questionClarifyService.checkRepeatedSupplier(bidProject.getPkValue(), openType, clarifysupplier.getPkValue());
			//来源单据id
			long sourcebillid = dataModel.getLong("sourcebillid");
			
			
			// With a source bill, the repeat stands only if a single clarification of the same
			// evaluation is still UNCLARIFIED for this supplier; with none found the supplier is
			// allowed.
			if(sourcebillid != 0 && checkRepeatedSupplier){
				// 有来源单据时，仅当该评标下仍有该供应商未澄清的质疑单才视为重复
				String appId = this.getModel().getDataEntityType().getAppId();			
				long bidevaluationid = dataModel.getLong("bidevaluationid");		
				QFilter qFilter = new QFilter("bidevaluationid", "=", bidevaluationid);
				qFilter.and("multiclarifyentry.clarifysupplier", "=", clarifysupplier.getPkValue().toString());
				qFilter.and("billstatus", "=", "UNCLARIFIED");				
				DynamicObjectCollection questionclarifycoll = QueryServiceHelper.query(appId+"_questionclarify", "id", qFilter.toArray());					
				if(questionclarifycoll.size() == 0){
					checkRepeatedSupplier = false;
				}
			}
			
			if (checkRepeatedSupplier) {

				this.getView().showTipNotification(ResManager.loadKDString("该供应商存在待澄清问题，不允许发起新的澄清。","MultipleChoiceQuestionClarifyEdit_7", "scm-bid-formplugin"));
				// Clearing the field starts this handler again with a null new value, which skips
				// the supplier check.
				this.getModel().setValue("clarifysupplier", null);
				return;

			}
		} 
		
		String appId = this.getModel().getDataEntityType().getAppId();
		// The date rules apply only when the app's enable parameter at the root org is on.
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		if(enable){
			Boolean flag = newVal != null;
			if(flag && StringUtils.equals("clarifydeadline", filedName)){
				// 澄清截止时间需要晚于当前日期
				Date nowDate =  new Date();
				// compareTo returns 0 or more when the new deadline is not after now; a deadline
				// equal to the current instant is therefore rejected and cleared.
				int compareTo = nowDate.compareTo((Date) newVal);
				if(compareTo >= 0){
					this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于服务器当前时间。","MultipleChoiceQuestionClarifyEdit_8", "scm-bid-formplugin"));
					this.getModel().setValue("clarifydeadline", null);
					return;
				}
				
				// 澄清截止时间必须晚于澄清发起时间
				Date initiationtime = (Date) this.getModel().getValue("initiationtime");
				if(initiationtime != null){
					compareTo = initiationtime.compareTo((Date) newVal);
					if(compareTo >= 0){
						this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于澄清发起时间。","MultipleChoiceQuestionClarifyEdit_9", "scm-bid-formplugin"));
						this.getModel().setValue("clarifydeadline", null);
						return;
					}
				}
			}else if(flag && StringUtils.equals("initiationtime", filedName)){
					// The start time is checked against the deadline already entered. For example,
					// a start time equal to the deadline gives compareTo 0, and the start time is
					// cleared.
					Date clarifydeadline = (Date) this.getModel().getValue("clarifydeadline");
					if(clarifydeadline != null){
						int compareTo = clarifydeadline.compareTo((Date) newVal);
						if(compareTo <= 0){
							this.getView().showTipNotification(ResManager.loadKDString("“澄清发起时间”必须早于“澄清截止时间”。","MultipleChoiceQuestionClarifyEdit_10", "scm-bid-formplugin"));
							this.getModel().setValue("initiationtime", null);
							return;
						}
					}
				}
		}
		
	}

	/**
	 * Sets button visibility and enablement from billstatus, publicstatis, workflow configuration,
	 * evaluation type and the code rule. It runs after bind and after each successful operation,
	 * so every branch sets the state of the buttons it handles again.
	 */
	public void controlBtnByPortalEnable() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		String billstatus = dataEntity.getString("billstatus");
		// Submit-and-audit is hidden whenever a workflow is active for this form.
		boolean subAndAutiFlag = ReWfUtil.hasEableProcess(getAppId()+"_multiquestclarify");
		if(subAndAutiFlag){	
			this.getView().setVisible(Boolean.FALSE, "submitandauti");
		}else{
			this.getView().setVisible(Boolean.TRUE, "submitandauti");
		}
		
		// Three states: blank or SAVED bills are editable and can be saved or submitted; B bills
		// can be audited or unsubmitted; any other status only allows unaudit, hidden as well for
		// UNCLARIFIED or published bills.
		if(StringUtils.isBlank(billstatus) || "SAVED".equals(billstatus)){
			this.getView().setVisible(Boolean.TRUE, BAR_SAVE,"submit");
			this.getView().setVisible(Boolean.FALSE, "audit","unaudit");
			this.getView().setEnable(Boolean.FALSE, "unsubmit");
			this.getView().setEnable(Boolean.TRUE, BAR_SAVE,"submit");
			this.lockCompoiner(true);
		}else{
			// Status B locks the fields with lockCompoiner(false) while keeping unsubmit and audit
			// enabled.
			if(StringUtils.equals(billstatus, "B")){
				this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
				this.getView().setVisible(Boolean.TRUE, "submit");
				this.getView().setVisible(Boolean.TRUE, "audit","unaudit");
				this.getView().setEnable(Boolean.TRUE, "unsubmit","audit");
				this.getView().setEnable(Boolean.FALSE, "submit","unaudit");
				this.lockCompoiner(false);
			}else{
				this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
				this.getView().setVisible(Boolean.FALSE, "submit");
				this.getView().setVisible(Boolean.TRUE, "audit","unaudit");
				this.getView().setEnable(Boolean.FALSE, "submit", "unsubmit","audit");
				this.getView().setEnable(Boolean.TRUE, "unaudit");
				String publicstatis = dataEntity.getString("publicstatis");
				//状态为未澄清或已发布的，不显示审核与反审核
				if("UNCLARIFIED".equals(billstatus) || "S".equals(publicstatis)){
					this.getView().setVisible(Boolean.FALSE, "audit","unaudit");
				}
				this.lockCompoiner(false);
			}
		}
		// For status A, publicstatis B shows an enabled send button; any other value shows it
		// disabled next to unsend.
		if(StringUtils.equals(billstatus, "A")){
			//根据发布状态控制发送与撤销发送按钮
			String publicstatis = dataEntity.getString("publicstatis");
			if(StringUtils.equals("B", publicstatis)){
				this.getView().setVisible(Boolean.TRUE, "sendpromeble");
				this.getView().setEnable(Boolean.TRUE, "sendpromeble");
				this.getView().setVisible(Boolean.FALSE, "unsend");
			}else{
				this.getView().setEnable(Boolean.FALSE, "sendpromeble");
				this.getView().setVisible(Boolean.TRUE, "sendpromeble");
				this.getView().setVisible(Boolean.TRUE, "unsend");
			}
		}else{
			this.getView().setVisible(Boolean.FALSE, "sendpromeble");
			this.getView().setVisible(Boolean.FALSE, "unsend");
		}
		
		//非多次评标时，澄清类型不可编辑
		Object bidevaluationid = this.getView().getModel().getDataEntity(true).get("bidevaluationid");		
		// With no evaluation found, evaltype is null and is treated as not MULTI, so clarifytype
		// is disabled.
		DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(bidevaluationid,getAppId()+"_bidevaluation");
		String evaltype = bidevaluation == null ? null : bidevaluation.getString("evaltype");
		
		if(!"MULTI".equals(evaltype)){
			this.getView().setEnable(Boolean.FALSE, "clarifytype");
		}
		
		// The bill number is locked when the form's code rule does not allow editing the generated
		// number.
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(getAppId()+"_multiquestclarify", dataEntity, null);
		if (codeRule != null) {
			Boolean isModifiable = codeRule.getIsModifiable();
			if (!isModifiable) {
				this.getView().setEnable(isModifiable, new String[] { "billno" });
			}
		}
		
	}
	
	/**
	 * Enables or disables header fields, both entries and two toolbar items together, so locking
	 * the bill also stops section and supplier edits.
	 */
	public void lockCompoiner(boolean flag) {
		this.getView().setEnable(flag, "clarifytheme", "clarifydeadline", "initiationtime", "creator", "clarifytype", "isletter");
		this.getView().setEnable(flag, "bidsection", "supplierentry");
		this.getView().setEnable(flag, "advconbaritemap4" , "advconbaritemap5" , "billno" , "clarifytype");
	}
	
	/**
	 * The clarification type is editable only for union-open projects; a project whose doctype is
	 * the business type forces clarifytype to that doctype and locks it.
	 */
	public void controlClarifyTypeCanEdit() {
		
		//质疑类型需要由项目控制是否可编辑
		DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
		//重新加载完整的项目数据
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), getAppId()+"_project");
		String bidopentype = bidProject.getString("bidopentype");
		if(!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidopentype)){
			this.getView().setEnable(Boolean.FALSE, "clarifytype");
		}
		String docType = bidProject.getString("doctype");
		if(BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)){
			this.getModel().setValue("clarifytype", docType);
			this.getView().setEnable(Boolean.FALSE, "clarifytype");
		}
	}
	
	/**
	 * For a blank or SAVED bill, adds one section row per section of the project's bid-open record
	 * for this clarification type. Bid opens with status X, XX or J are excluded. Bills in other
	 * states only get the first-row selection and the collapsed pane.
	 */
	public void dealSection(){
		String billstatus = this.getView().getModel().getDataEntity(true).getString("billstatus");
		if(StringUtils.isBlank(billstatus) || "SAVED".equals(billstatus)){
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
			String openType = dataEntity.getString("clarifytype");
			DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
			QFilter openTypeFilter = new QFilter("openType", "=", openType);
			QFilter enableFilter = new QFilter("billstatus", "not in" , new String[]{"X","XX","J"});
			String formConstant = this.getAppId()+"_"+"bidopen";
			DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(formConstant, "id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.supplier_istender,supplierentry.supplier_isinvalid",
					new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), openTypeFilter ,enableFilter });
			
			DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
			DynamicObjectCollection opSection = bidOpen.getDynamicObjectCollection("bidsection");
			int size = 0;
			// Blank bid-open section names become the default section name, the same default
			// addSupplier matches against.
			for(DynamicObject sectionRow : opSection){
				String sectionname = sectionRow.getString("sectionname");
				if(StringUtils.isBlank(sectionname)){
					sectionname = ResManager.loadKDString("标段一", "MultipleChoiceQuestionClarifyEdit_2", "scm-bid-formplugin");
				}
				bidsections.addNew().set("sectionname", sectionname);
				size ++ ;
			}
			
			// With exactly one section the grid is hidden after its row is selected, so
			// getCurSectionEntry still returns that row.
			if(bidsections.size() == 1){
				// 默认选中第一行
				EntryGrid entryGrid = this.getControl("bidsection");
				entryGrid.selectRows(0, true);
				
				this.getView().setVisible(Boolean.FALSE, "bidsection");
				SplitContainer splitRollContainer = this.getControl("sectionsplitcontainer");
				splitRollContainer.changeFlexStatus(SplitDirection.left, true);
			}
			
			this.getView().updateView("bidsection");
		}else{
			// 默认选中第一行
			EntryGrid entryGrid = this.getControl("bidsection");
			entryGrid.selectRows(0, true);
			
			SplitContainer splitContainer = this.getControl("sectionsplitcontainer");
			splitContainer.changeFlexStatus(SplitDirection.left, true);
		}
	}
	
	/* 
	 * 按开标单重建标段分录，并把旧分录中的供应商数据迁移到对应标段下。
	 * 新旧数据按 供应商id&&供应商名称&&标段名称 匹配。
	 */
	public void dealHistory(){
		// Runs only when old multiclarifyentry rows exist and no section rows are built yet, so a
		// second call does nothing.
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObjectCollection multiclarifyentry = dataEntity.getDynamicObjectCollection("multiclarifyentry");
		if(multiclarifyentry == null || multiclarifyentry.size() <= 0){
			return ;
		}
		
		DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
		if(bidsections.size() > 0){
			return ;
		}
		
		// Old rows are keyed by their clarifysupplier1 text; two rows with the same text keep only
		// the later one.
		Map<String,DynamicObject> oldData = new HashMap<String,DynamicObject>();
		Iterator<DynamicObject> iterator = multiclarifyentry.iterator();
		while(iterator.hasNext()){
			DynamicObject row = iterator.next();
			String clarifysupplier = row.getString("clarifysupplier1");
			oldData.put(clarifysupplier, row);
		}
		
		//开标单的标段与供应商信息
		String openType = dataEntity.getString("clarifytype");
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		QFilter openTypeFilter = new QFilter("openType", "=", openType);
		QFilter enableFilter = new QFilter("billstatus", "not in" , new String[]{"X","XX","J"});
		String formConstant = this.getAppId()+"_"+"bidopen";
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(formConstant, "id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.supplier_istender,supplierentry.supplier_isinvalid",
				new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), openTypeFilter ,enableFilter });
		DynamicObjectCollection opSection = bidOpen.getDynamicObjectCollection("bidsection");
		
		// Single-section projects store old keys without a section name, so the section part of
		// the lookup key becomes empty: "1001&&Acme&&" instead of "1001&&Acme&&Lot 1".
		boolean aBoolean = this.getModel().getDataEntity(true).getDynamicObject("bidproject").getBoolean("enablemultisection");
		
		for(DynamicObject opSectionRow : opSection){
			String sectionname = opSectionRow.getString("sectionname");
			if(StringUtils.isBlank(sectionname)){
				sectionname = ResManager.loadKDString("标段一", "MultipleChoiceQuestionClarifyEdit_2", "scm-bid-formplugin");
			}
			
			// 新增
			DynamicObject newSectionRow = bidsections.addNew();
			newSectionRow.set("sectionname", sectionname);
			
			if(!aBoolean){
				sectionname = "";
			}
			
			DynamicObjectCollection suppliereEntryColl = opSectionRow.getDynamicObjectCollection("supplierentry");
			for(DynamicObject supplierentry : suppliereEntryColl){
				Boolean istender = supplierentry.getBoolean("supplier_istender");// 已投标
				Boolean isinvalid = supplierentry.getBoolean("supplier_isinvalid");// 无效供应商
				// Only suppliers that tendered and are not invalid are moved, the same rule
				// addSupplier uses for candidates.
				if(!istender || isinvalid){
					continue;
				}
				
				DynamicObject supplier =  supplierentry.getDynamicObject("supplier");
				if(supplier == null) {
					continue;
				}
				String supplierName = supplier.getString("name");
				String supplierId = supplier.getPkValue().toString();
				
				// supplierId&&supplierName&&标段名称
				String key = supplierId+"&&"+supplierName+"&&"+sectionname;
				
				// Bid-open suppliers without an old row get no supplier row in the new section.
				DynamicObject oldDataRow = oldData.get(key);
				if(oldDataRow == null){
					continue;
				}
				
				// 裝配數據
				DynamicObjectCollection newSupplierEntry = newSectionRow.getDynamicObjectCollection("supplierentry");
				DynamicObject newSupplierRow = newSupplierEntry.addNew();
				newSupplierRow.set("clarifysupplier", supplier);
				newSupplierRow.set("questiondescription", oldDataRow.getString("questiondescription1"));
				newSupplierRow.set("resubmisstenders", oldDataRow.get("resubmisstenders1"));
				
				DynamicObjectCollection newAttachFiles = newSupplierRow.getDynamicObjectCollection("multiclarifyattach");
				DynamicObjectCollection oldAttachFiles = oldDataRow.getDynamicObjectCollection("multiclarifyattach");
				
				// Attachments are copied by their basedata reference into new rows of the new
				// supplier row.
				oldAttachFiles.stream().forEach((item)->{
					final DynamicObject inviteAttach = newAttachFiles.addNew();
					inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
				});
				
				// The old row's questclarifyidbak becomes the link that cellClick follows from the
				// problem-record column.
				Object questclarifyid = oldDataRow.get("questclarifyidbak");
				if(questclarifyid != null){
					newSupplierRow.set("questclarifyid",  oldDataRow.get("questclarifyidbak"));
				}
			}
		}
		
		// 默认选中第一行
		EntryGrid entryGrid = this.getControl("bidsection");
		entryGrid.selectRows(0, true);
		
		// As in addSelectQuery, single-section projects hide the section grid and collapse the
		// left pane.
		if(!aBoolean){
			this.getView().setVisible(Boolean.FALSE, "bidsection");
			SplitContainer splitContainer = this.getControl("sectionsplitcontainer");
			splitContainer.changeFlexStatus(SplitDirection.left, true);
		}
		
		this.getView().updateView("bidsection");
		this.getView().updateView("supplierentry");
	}
	
	/**
	 * Returns the service app id of the form show parameter, such as bid or rebm, which this class
	 * uses as the prefix of entity names.
	 */
	public String getAppId() {
		String appName = this.getView().getFormShowParameter().getServiceAppId();
		return appName;
	}
	
	/**
	 * Returns the only section row when there is one; otherwise it returns the grid's focus row,
	 * using row 0 when the focus row is 0 or negative. Callers that add or read suppliers need at
	 * least one section row.
	 */
	protected DynamicObject getCurSectionEntry(DynamicObject dataEntity) {
		EntryGrid grid = this.getControl("bidsection");
		DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
		if (sectionEntry.size() == 1) {
			return sectionEntry.get(0);
		} else {
			int focusRow = grid.getEntryState().getFocusRow();
			if (focusRow <= 0) {
				focusRow = 0 ;
			}
			return sectionEntry.get(focusRow);
		}
	}
	
	/**
	 * The bid app uses its own query-letter entity, and every other app uses the rebm one.
	 */
	public String getQueryLetter() {
		if(this.getAppId().equals("bid")){
			return "bid_query_letters";
		}else{
			return "rebm_query_letters_inh";
		}
	}

	public void printClassInfo() {
	}
}
