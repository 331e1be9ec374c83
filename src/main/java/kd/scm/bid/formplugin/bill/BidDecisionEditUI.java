/*
 * Drives the bid decision bill's edit form: before binding it builds back and final purchase
 * detail rows for each section, from the project's bid opening or from the bid project, then
 * rebuilds the bottom section amount grid. The amount grid comes from the open bid opening, the
 * audited bottom make bill or the project. After binding it sets bill status, button and column
 * visibility, and scales stored rates by 100 for display. Edits to score, final price, tax rate or
 * decide way rerank the supplier rows and roll recommended prices into the header totals through
 * sumAmount. beforeDoOperation checks save and submit, showing a confirm that re-invokes the
 * operation with the afterconfirm option, and routes notice, letter and announcement actions.
 * closedCallBack takes the results of every child form these open, including the purchase detail
 * editor, whose prices are written back and summed onto the supplier row.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IBidThanksLetterService;
import kd.scm.bid.business.basedata.IBidWinNoticeService;
import kd.scm.bid.business.basedata.serviceImpl.BidThanksLetterServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.BidWinNoticeServiceImpl;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;

/**
 * 定标单编辑界面插件
 * 
 * Edit form for the bid decision bill. It handles the results of every child form it opens
 * (announcement section choice, attachments, signing, notice/letter section choice, purchase
 * detail editing) in closedCallBack.
 */
public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener{
    /**
     * Service objects are created once per plugin instance and shared by all event handlers below;
     * they read and change decisions, announcements, win notices, thanks letters and projects
     * outside this form's model.
     */
    private IBidDecisionService service = new BidDecisionServiceImpl();
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
    private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();
    private IBidProjectService projectService = new BidProjectServiceImpl();
    private static final String KEY_ATTACHMENT = "attachment";
	/**
	 * Field key of the header status, used by the direct queries in preOpenForm and
	 * beforeBindData; the remaining handlers read the same field through the literal "billstatus".
	 */
	private static final String BILL_STATUS = "billstatus";
	private static final String BTN_VIEWBIDEVALUATION = "viewbidevaluationbtn";
	/**
	 * Operation option key whose presence marks a save or submit that the user already confirmed;
	 * beforeDoOperation and confirmCallBack use the same text as a literal.
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";


	/**
	 * Registers this plugin as the cell click listener of the supplier grid so that cellClick
	 * receives clicks on the quote detail column and the operation column; a layout without a
	 * supplierentry control gets no listener and the method returns after the parent registration.
	 */
	@Override
    public void registerListener(EventObject eventObject) {
	  super.registerListener(eventObject);

      EntryGrid entryGrid4Supplier = this.getControl("supplierentry");

      if(entryGrid4Supplier == null){
          return;
      }
	  entryGrid4Supplier.addCellClickListener(this);

    }

    /**
     * Resolves the decision form id for this plugin class; beforeDoOperation splits it at the
     * underscores and passes the first part as the app prefix when it checks for open supplier
     * invalidation bills, so with a value of bid_decision that prefix is bid.
     */
    @Override
    public String getBillId() {
        return FormTypeConstants.getFormConstant("decision", this.getClass());
    }

    /**
     * Answers the parent edit class hook with true, while needContact and
     * needSupplierStatisticInfo below answer false for this bill.
     */
    @Override
    protected boolean needHandleSupplier(){
        return true;
    }

	/**
	 * For edit or add-new openings that carry a primary key, reads the stored status and
	 * downgrades the form to view when the bill is in either invalid state, so an invalidated
	 * decision opens read-only. A missing key or a missing stored row leaves the requested status
	 * as it is.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e){
		super.preOpenForm(e);

		FormShowParameter formShowParameter = e.getFormShowParameter();
		OperationStatus operationStatus = formShowParameter.getStatus();
		if (OperationStatus.EDIT.equals(operationStatus) || OperationStatus.ADDNEW.equals(operationStatus)){
			Object id = ((BillShowParameter) formShowParameter).getPkId();
			if (id == null){
				return;
			}

			// The key is parsed as a long from its text form, so the query targets exactly the
			// bill being opened and fetches only its status field.
			QFilter qFilter = new QFilter("id", "=", Long.parseLong(id.toString()));
			DynamicObject object = QueryServiceHelper.queryOne("bid_decision", BILL_STATUS, new QFilter[]{qFilter});
			if (object == null){
				return;
			}

			//废标,流失处理
			boolean eFlag = BillStatusEnum.INVALID.getVal().equals(object.get(BILL_STATUS));

			boolean xxFlag = BillStatusEnum.INVALIDXX.getVal().equals(object.get(BILL_STATUS));

			if (eFlag || xxFlag){
				formShowParameter.setStatus(OperationStatus.VIEW);
			}

		}
	}

    /**
     * Reads the header checkbox; a null value counts as false. setIsRecommendedStatus calls this
     * to decide whether new suppliers get recoloured after the recommended flag moves.
     */
    @Override
    protected boolean needFlagNewSupplier(){
        Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");

        if(needflagnewsupplier != null && needflagnewsupplier){
            return true;
        } else{
            return false;
        }
    }

    /**
     * 不需要反写联系人
     */
    @Override
    protected boolean needContact(){
        return false;
    }

    /**
     * 中标供应商不需要统计报价
     */
    @Override
    protected boolean needSupplierStatisticInfo(){
        return false;
    }

	/**
	 * Runs before the view binds: finds the project's first bid opening not in the INVALIDXX
	 * state, sets the quote link text on each supplier row, and, only when the first section has
	 * no back details yet, generates back and final detail rows. With an opening they are copied
	 * section by section; without one each supplier is crossed with the project entries. It then
	 * rebuilds the bottom amount grid and, for data source 2, copies request and receive orgs onto
	 * the final details.
	 */
	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		// The link text starts as the edit label; the loop below switches it to the view label
		// once the status is outside A and D, and the later generation loop reuses whatever label
		// this loop left behind.
		String purDetailText = ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]);
		// 查询项目对应的开标单
		DynamicObject project = this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject");

		QFilter qFilter = null;
		DynamicObject bidOpen = null;
		if (project != null) {
			qFilter = new QFilter("bidproject.id", "=", project.getPkValue());
			QFilter statusFilter = new QFilter(BILL_STATUS, "!=", BillStatusEnum.INVALIDXX.getVal());
			// Only the id is loaded here; if several openings match, the first element returned is
			// taken, and the full bill is loaded again further down only when it will be copied.
			DynamicObject[] bidOpens = BusinessDataServiceHelper.load(
					FormTypeConstants.getFormConstant("bidopen", this.getClass()),
					"id",
					new QFilter[] { qFilter, statusFilter });
			if (bidOpens != null && bidOpens.length > 0) {
				bidOpen = bidOpens[0];
			}
		}
		
        DynamicObject bidDecision = this.getModel().getDataEntity(true);
        String status = bidDecision.getString("billstatus");
        // For any status other than A or D the score column gets property l set to 55;
        // afterDoOperation applies the same rule and sets 0 for A and D.
        if(!StringUtils.equals("A", status) && !StringUtils.equals("D", status)){
            EntryGrid aptitudeEntryGrid = this.getControl("supplierentry");
            aptitudeEntryGrid.setColumnProperty("score", "l", 55);
        }
        // The base price is kept read-only because it is computed from bottom entries, by the bid
        // opening and bottom make copies and by a change of declared amount.
        getView().setEnable(false, new String[]{"baseprice"});
		
		DynamicObjectCollection deSectionColl = bidDecision.getDynamicObjectCollection("bidsection");
		if(deSectionColl != null && deSectionColl.size() > 0){
			for (DynamicObject section : deSectionColl) {
				DynamicObjectCollection suppliery = section.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplier : suppliery) {
					 supplier.set("commentdetail",purDetailText); 

					 // The test does not depend on the row, so once it is true every remaining
					 // supplier row, in this section and later ones, gets the view label.
					 if(status.equals(OperationStatus.VIEW.getValue() + "") || !("A".equals(status) || "D".equals(status))){
						 purDetailText = ResManager.loadKDString("查看", "BidDecisionEditUI_1", "scm-bid-formplugin", new Object[0]);
						 supplier.set("commentdetail",purDetailText);
					 }
				}
			}
		}

		// First path: an opening exists and the decision has sections. The full opening bill is
		// loaded because only its id was fetched above; a decision with no sections falls through
		// to the project path.
		if (bidOpen != null && !CollectionUtils.isEmpty(deSectionColl)) {
			bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getString("id"),
					FormTypeConstants.getFormConstant("bidopen", this.getClass()));

			MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType(
					FormTypeConstants.getFormConstant("decision", this.getClass()));
			// The two child entry types are taken from the decision metadata so that new
			// collections can be built detached from the model and assigned to each section in one
			// step.
			EntityType supbackdetailType = bidDecisionType.getAllEntities().get("supbackdetail");
			EntityType supfinaldetailType = bidDecisionType.getAllEntities().get("supfinaldetail");

			DynamicObjectCollection opSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
			// The first section's back details serve as the marker for all sections: when they
			// already exist nothing is regenerated, so saved detail rows and their edited prices
			// survive reopening the bill.
			DynamicObjectCollection tempPurDetails = opSectionColl == null ? null
					: deSectionColl.get(0).getDynamicObjectCollection("supbackdetail");

			// 采购明细为空时才生成
			if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject deSection : deSectionColl) {
					String deSectionName = deSection.getString("sectionname");

					//设置供应商分录的报价详情文本
					DynamicObjectCollection desupplierEntrys =  deSection.getDynamicObjectCollection("supplierentry");

					for (DynamicObject desupplierEntry : desupplierEntrys) {
						desupplierEntry.set("commentdetail",purDetailText);
					}

					// These fresh collections replace the section's detail collections after the
					// loop, so a decision section whose name matches no opening section ends up
					// with empty detail collections.
					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType, deSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType, deSection);
					for (DynamicObject opSection : opSectionColl) {
						// Sections are paired by name text, not by id; if two opening sections
						// share a name, rows from both are appended to the same decision section.
						if (StringUtils.equals(deSectionName, opSection.getString("sectionname"))) {
							DynamicObjectCollection opPurDetails = opSection.getDynamicObjectCollection("supplierdetail");
							for (DynamicObject opPurDetail : opPurDetails) {
								// Each opening supplier detail yields one back row holding the bid
								// quote and one final row whose l-prefixed fields start with the
								// same values, so the final figures equal the bid figures until
								// edited in the purchase detail form.
								DynamicObject newBackDetail = new DynamicObject(supbackdetailType);
								DynamicObject newFinalDetail = new DynamicObject(supfinaldetailType);
								// 序号
								newBackDetail.set("seq", opPurDetail.get("seq"));
								// 标段名称
								newBackDetail.set("lpursectionname", deSectionName);
								// 供应商
								newBackDetail.set("pursupplier", opPurDetail.get("pursupplier"));
								// 采购内容
								newBackDetail.set("purentrycontent", opPurDetail.get("purentrycontent"));
								// 采购对象
								newBackDetail.set("purentryproject", opPurDetail.get("purentryproject"));
								// 物料编码
								newBackDetail.set("materialid", opPurDetail.get("materialid"));
								// 单位
								newBackDetail.set("baseunit", opPurDetail.get("baseunit"));
								// 物料描述
								newBackDetail.set("materialdes", opPurDetail.get("materialdes"));
								// 数量
								newBackDetail.set("qty", opPurDetail.get("qty"));
								// 含税单价
								newBackDetail.set("inclutaxprice", opPurDetail.get("inclutaxprice"));
								// 含税总价
								newBackDetail.set("inclutaxamount", opPurDetail.get("inclutaxamount"));
								// 税率
								newBackDetail.set("taxrate", opPurDetail.get("taxrate"));
								// 税额
								newBackDetail.set("taxamount", opPurDetail.get("taxamount"));
								// 不含税总价
								newBackDetail.set("excepttaxamount", opPurDetail.get("excepttaxamount"));
								// 费率
								newBackDetail.set("costrate", opPurDetail.get("costrate"));
								newBackDetails.add(newBackDetail);
								// 序号、供应商
								newFinalDetail.set("seq", opPurDetail.get("seq"));
								newFinalDetail.set("lpursupplier", opPurDetail.get("pursupplier"));
								// 采购内容
								newFinalDetail.set("lpurentrycontent", opPurDetail.get("purentrycontent"));
								// 采购对象
								newFinalDetail.set("lpurentryproject", opPurDetail.get("purentryproject"));
								// 物料编码
								// 物料描述
								newFinalDetail.set("lmaterialid", opPurDetail.get("materialid"));
								newFinalDetail.set("lmaterialdes", opPurDetail.get("materialdes"));
								// 数量
								newFinalDetail.set("lqty", opPurDetail.get("qty"));
								// 含税单价
								newFinalDetail.set("linclutaxprice", opPurDetail.get("inclutaxprice"));
								// 含税总价
								newFinalDetail.set("linclutaxamount", opPurDetail.get("inclutaxamount"));
								// 税率
								newFinalDetail.set("ltaxrate", opPurDetail.get("taxrate"));
								// 税额
								newFinalDetail.set("ltaxamount", opPurDetail.get("taxamount"));
								// 不含税总价
								newFinalDetail.set("lexcepttaxamount", opPurDetail.get("excepttaxamount"));
								// 费率
								newFinalDetail.set("lcostrate", opPurDetail.get("costrate"));
								newFinalDetails.add(newFinalDetail);
							}
						}
					}
					// Assigning replaces the section's collections wholesale with only the rows
					// built in this pass.
					deSection.set("supbackdetail", newBackDetails);
					deSection.set("supfinaldetail", newFinalDetails);
				}
			}
			// Rebuilds the bottom amount grid; this runs on every bind in this path, whether or
			// not detail rows were generated above.
			this.setTotalFinalAuditAmount();
		}else if (project != null) {//获取招标立项数据
			//获取到招标立项分录 
			 Object bidProjectId =  this.getModel().getDataEntity().getDynamicObject("bidproject").getPkValue();
			 DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
						FormTypeConstants.getFormConstant("project", this.getClass()));
			 
			 MainEntityType bidDecisionType = EntityMetadataCache
						.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass()));
			 EntityType supbackdetailType = bidDecisionType.getAllEntities().get("supbackdetail");
			 EntityType supfinaldetailType = bidDecisionType.getAllEntities().get("supfinaldetail");
				
				
			 DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");// 获取标段
			 // The same first-section marker is used; when the decision has no sections the marker
			 // is null and the loop below has nothing to iterate.
			 DynamicObjectCollection tempPurDetails = CollectionUtils.isEmpty(deSectionColl) ? null
					: deSectionColl.get(0).getDynamicObjectCollection("supbackdetail");
			// 采购明细为空时才生成
				if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject decisionSection : deSectionColl) {

					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType,
							decisionSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType,
							decisionSection);
					String deSectionName = decisionSection.getString("sectionname");
					// Decision and project sections are paired by section name, as in the opening
					// path.
					for (int i = 0; i < bidProjectSection.size(); i++) {
						DynamicObject projectSection = bidProjectSection.get(i);
						if (StringUtils.equals(deSectionName, projectSection.getString("sectionname"))) {
							DynamicObjectCollection supplierEntryColl = decisionSection
									.getDynamicObjectCollection("supplierentry");
							DynamicObjectCollection supbackdetailColl = decisionSection
									.getDynamicObjectCollection("supbackdetail");
							// 循环供应商分录进行比较赋值 如果不存在于采购明细中的供应商则新增一行，存在的话什么也不做
							for (DynamicObject supplierEntry : supplierEntryColl) {
								DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
								int result = 0;
								for (DynamicObject supbackdetail : supbackdetailColl) {
									Object supBackDetailPkValue = supbackdetail.getDynamicObject("pursupplier")
											.getPkValue();
									if (supBackDetailPkValue.equals(supplier.getPkValue()))
										result++;
								}
								// For example two suppliers and three project entries produce six
								// back rows and six final rows, one per supplier and entry, with
								// quantities taken from the project and no prices yet.
								if (result == 0) {
									DynamicObjectCollection projectEntryColl = projectSection
											.getDynamicObjectCollection("projectentry");
									for (DynamicObject projectEntry : projectEntryColl) {
										// Rows built from the project carry content, object,
										// material, unit, description and quantity only; prices
										// and rates are filled later through the purchase detail
										// form and closedCallBack.
										DynamicObject newBackDetail = new DynamicObject(supbackdetailType);// 采购明细
										DynamicObject newFinalDetail = new DynamicObject(supfinaldetailType);
										
										newBackDetail.set("pursupplier", supplier);
										newBackDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
										newBackDetail.set("purentryproject", projectEntry.get("purentryproject"));
										newBackDetail.set("materialid", projectEntry.get("materialid"));
										newBackDetail.set("baseunit", projectEntry.get("baseunit"));
										newBackDetail.set("materialdes", projectEntry.get("materialdes"));
										newBackDetail.set("qty", projectEntry.get("qty"));
										newBackDetails.add(newBackDetail);

										newFinalDetail.set("lpursupplier", supplier);
										newFinalDetail.set("lpurentrycontent", projectEntry.get("purentrycontent"));
										newFinalDetail.set("lpurentryproject", projectEntry.get("purentryproject"));
										newFinalDetail.set("lmaterialid", projectEntry.get("materialid"));
										newFinalDetail.set("lmaterialdes", projectEntry.get("materialdes"));
										newFinalDetail.set("lqty", projectEntry.get("qty"));
										newFinalDetails.add(newFinalDetail);
									}
								}
							}
						}
					}
					decisionSection.set("supbackdetail", newBackDetails);
					decisionSection.set("supfinaldetail", newFinalDetails);
				}}

			 // Rebuilds the bottom amount grid after the project path, on every bind where a
			 // project is set and no opening path ran.
			 this.setTotalFinalAuditAmount();
		}		
		String datasource = bidDecision.getString("datasource");
		// Data source 2 triggers copying of request and receive orgs from the project entries onto
		// the final details.
		if("2".equals(datasource)){
            this.setTwoOrgToSupFinalDetail(bidDecision);
        }
	}

    /**
     * Copies entryreqorg and entryrecorg from the project's first section entries onto the
     * decision's first section final details, pairing rows by the text key from getKey. Only the
     * first section of each bill takes part; final rows with no matching key keep their orgs, and
     * a missing project or empty section collection ends the method early.
     */
    protected void setTwoOrgToSupFinalDetail(DynamicObject bidDecision) {
		DynamicObject bidproject = bidDecision.getDynamicObject("bidproject");
		if(bidproject == null){
			return;
		}
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle("bid_project",
                "bidsection,projectentry,\n" +
                        "purentrycontent,purentryproject,materialid,baseunit,materialdes,qty,entryreqorg,entryrecorg",
                new QFilter[]{new QFilter("id", "=", bidproject.getPkValue())});
		DynamicObjectCollection bidsection = bidProject.getDynamicObjectCollection("bidsection");
		if(bidsection.size() == 0){
			return;
		}
		DynamicObject bidSection = bidsection.get(0);
		// Project entries whose key is empty are skipped, and a later entry with the same key
		// replaces an earlier one in the map.
		Map<String, DynamicObject> projectEntryMap = new HashMap<>(16);
		bidSection.getDynamicObjectCollection("projectentry").forEach((entry) -> {
		    String key = getKey(entry, true);
			if(!key.isEmpty()){
				projectEntryMap.put(key, entry);
			}
		});
		DynamicObjectCollection decisionSection = bidDecision.getDynamicObjectCollection("bidsection");
		if(decisionSection.size() == 0){
			return;
		}
		DynamicObject section = decisionSection.get(0);
		// The return inside the lambda skips only the current final row when no project entry has
		// its key.
		section.getDynamicObjectCollection("supfinaldetail").forEach((entry) -> {
			String key = this.getKey(entry, false);
			DynamicObject projectentry = projectEntryMap.get(key);
			if(projectentry == null){
				return;
			}
			entry.set("entryreqorg", projectentry.getDynamicObject("entryreqorg"));
			entry.set("entryrecorg", projectentry.getDynamicObject("entryrecorg"));
		});
	}

	/**
	 * Concatenates content text, object pk, material pk, quantity and material description,
	 * skipping nulls and using no separator; the l-prefixed field names are read when
	 * isFromProject is false. For content Pipe, object 1001, material 2002, quantity 5.00 and
	 * description DN50 the key is Pipe100120025.00DN50. Quantity is appended with its scale, so
	 * 5.00 and 5 give different keys.
	 */
	public String getKey(DynamicObject entry, boolean isFromProject) {
		StringBuilder sb = new StringBuilder();
		String purentrycontent = entry.getString(isFromProject ? "purentrycontent" : "lpurentrycontent");
		if(purentrycontent != null){
			sb.append(purentrycontent);
		}
		DynamicObject purentryproject = entry.getDynamicObject(isFromProject ? "purentryproject" : "lpurentryproject");
		if(purentryproject != null){
			sb.append(purentryproject.getPkValue());
		}
		DynamicObject materialid = entry.getDynamicObject(isFromProject ? "materialid" : "lmaterialid");
		if(materialid != null){
			sb.append(materialid.getPkValue());
		}
		BigDecimal qty = entry.getBigDecimal(isFromProject ? "qty" : "lqty");
		if(qty != null){
			sb.append(qty);
		}
		String materialdes = entry.getString(isFromProject ? "materialdes" : "lmaterialdes");
		if(materialdes != null){
			sb.append(materialdes);
		}
		return sb.toString();
	}

	/**
	 * 设置评审最终审核金额
	 */
	public void setTotalFinalAuditAmount(){
			
		 DynamicObject decision = this.getModel().getDataEntity(true);
		 DynamicObject bidProject = decision.getDynamicObject("bidproject");
		 boolean bidBottomMake = bidProject.getBoolean("bidbottommake");
		 String appId = this.getModel().getDataEntityType().getAppId();
		 boolean bidOpen = bidProject.getBoolean("bidopen");
		 
		 if(bidOpen){//公开开标 评标界面中的采购内容来自开标
			 // The project primary key is cast to long, so it has to be a Long value.
			 this.getPurEntryDataFromBidOpen((long)bidProject.getPkValue(), appId, decision);
		 }else if(bidBottomMake){//带底价的项目 评标界面采购内容来自底价编制表
			 String selectFeild = "bidbottomamount,bidsection.sectionname,projectentry.purentrycontent,projectentry.purentryproject,projectentry.controlamount,projectentry.declareamount,projectentry.finalauditamount,projectentry.materialid,projectentry.baseunit,projectentry.materialdes,projectentry.qty,projectentry.controlvat,projectentry.ctrlamtexceptvat,projectentry.purentryworkload,projectentry.purentrycomment,projectentry.workload,projectentry.secdeposit,projectentry.qty,projectentry.nottaxplanamount,projectentry.planamount,projectentry.listnumber,projectentry.listname,projectentry.resourceitem";
			 // Bottom make bills are loaded from the app-prefixed entity with the listed fields
			 // only, filtered by project and status C; when several match, the first element
			 // returned is used.
			 DynamicObject[] bidBottomMakes = BusinessDataServiceHelper.load((appId + "_bottom_make"),
			 							selectFeild,
			 							new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
			 							                new QFilter("billstatus", "=", "C") });	
			 if(bidBottomMakes.length > 0){
				 this.getPurEntryDataFromBottomMake(appId, decision, bidBottomMakes[0]);
			 }else{
				 this.getPurEntryDataFromBidProject((long)bidProject.getPkValue(), appId, decision);
			 }
		 }else{//非公开开标
			 this.getPurEntryDataFromBidProject((long)bidProject.getPkValue(), appId, decision);
		 }
	}

        /**
         * 根据采购项目的数据，生成决标列表采购项目的数据
         * 
         * @param projectId
         */
        protected void getPurEntryDataFromBidProject(long projectId, String appId, DynamicObject decision) {
                String billStatus = decision.getString("billstatus");
                if ("D".equals(billStatus) || "X".equals(billStatus)) {// 暂存或者重新计算
                        String selectProperties = "bidsection,sectionname,projectentry,purentrycontent,"
                                        + "purentryproject,materialid,materialdes,qty,"
                                        + "controlamount,planamount,nottaxplanamount,controlvat,"
                                        + "ctrlamtexceptvat,purentryworkload,purentrycomment";
                        // The first load with a field list only confirms the project exists; the
                        // reload by primary key without a field list brings in fields the list
                        // omits, such as the unit and the rebm list fields.
                        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                                        appId + "_project",
                                        selectProperties,
                                        new QFilter[] {
                                        new QFilter("id", "=", projectId) });
                        if (bidProject == null) {
                                return;
                        }
                        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                                        appId + "_project");
                        DynamicObjectCollection bidSection = bidProject
                                        .getDynamicObjectCollection("bidsection");
                        DynamicObjectCollection bottomSection = decision
                                        .getDynamicObjectCollection("bottomsection");
                        // Clearing before rebuilding means earlier bottom rows and any declared
                        // amounts typed into them are discarded.
                        bottomSection.clear();
                        for (int i = 0; i < bidSection.size(); i++) {
                                DynamicObject section = bidSection.get(i);

                                DynamicObject bottomSectionRow = bottomSection.addNew();
                                bottomSectionRow.set("botsectionname", section.get("sectionname"));

                                DynamicObjectCollection bottomentry = bottomSectionRow
                                                .getDynamicObjectCollection("bottomentry");
                                bottomentry.clear();
                                DynamicObjectCollection projectEntry = section
                                                .getDynamicObjectCollection("projectentry");
                                for (int j = 0; j < projectEntry.size(); j++) {
                                        DynamicObject entry = projectEntry.get(j);
                                        DynamicObject botentry = bottomentry.addNew();
                                        botentry.set("botpurentrycontent",
                                                        entry.get("purentrycontent"));
                                        botentry.set("botpurentryproject",
                                                        entry.get("purentryproject"));
                                        DynamicObject material = entry.getDynamicObject("materialid");
                                        if (material != null)
                                        {
                                            // The material is reloaded with name, model number and
                                            // unit name so the bottom entry references a material
                                            // object that carries those fields.
                                            material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] { new QFilter("id", "=", (Long) material.getPkValue()) });
                                        }
                                        botentry.set("botmaterialid", material);
                                        botentry.set("botbaseunit", entry.get("baseunit"));
                                        botentry.set("botmaterialdes", entry.get("materialdes"));
                                        botentry.set("botqty", entry.get("qty"));
                                        botentry.set("botcontrolamount",
                                                        entry.get("controlamount"));
                                        botentry.set("botcontrolvat", entry.get("controlvat"));
                                        // Declared and final audit amounts start at zero; a later
                                        // change of declared amount copies it into the final audit
                                        // amount and recomputes the base price in propertyChanged.
                                        botentry.set("declareamount",
                                                        BigDecimal.ZERO);
                                        botentry.set("finalauditamount",
                                                        BigDecimal.ZERO);
                                        botentry.set("planamount",
                                                        entry.get("planamount"));
                                        botentry.set("nottaxplanamount",
                                                        entry.get("nottaxplanamount"));
                                        if (StringUtils.equals("rebm", appId)) {
                                                botentry.set("botlistnumber",
                                                                entry.get("listnumber"));
                                                botentry.set("botlistname",
                                                                entry.get("listname"));
                                                botentry.set("botresourceitem",
                                                                entry.get("resourceitem"));
                                        }
                                }
                        }
                }
        }
        
        /**
         * 根据开标数据，生成决标列表采购项目的数据
         * 
         * @param projectId
         */
        public void getPurEntryDataFromBidOpen(long projectId, String appId, DynamicObject decision) {
                String billStatus = decision.getString("billstatus");
                BigDecimal basePrice = BigDecimal.ZERO;
                if ("A".equals(billStatus) || "D".equals(billStatus)) {// 已生效或者暂存
                        DynamicObject queryBidProject = BusinessDataServiceHelper.loadSingle(appId + "_project", "id, bidopentype",
                                new QFilter[] { new QFilter("id", "=", projectId) });
                        String bidOpenType = queryBidProject.getString("bidopentype");
                        DynamicObject bidOpen = null;
                        String selectProperties = "bottomsection,botsectionname,bottomentry,botpurentrycontent,botpurentryproject,"
                                        + "botmaterialid,botmaterialdes,botbaseunit,"
                                        + "botqty,planamount,nottaxplanamount,botcontrolvat,"
                                        + "botctrlamtexceptvat,botcontrolamount,botpurentryworkload,"
                                        + "declareamount,finalauditamount,botlistnumber,"
                                        + "botlistname,botresourceitem";

                        // A non-blank type other than union open enters the ordered lookups; a
                        // type matching neither ordered value leaves the opening null, which ends
                        // the method before anything is cleared.
                        if ((StringUtils.isNotBlank(bidOpenType)) && 
                            (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenType)))
                        {
                            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType))
                            {
                                bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", 
                                    selectProperties,
                                    new QFilter[] { new QFilter("bidproject", "=", 
                                    Long.valueOf(projectId)), new QFilter("opentype", 
                                    "=", BidOpenTypeEnum.BUSSINESS.getValue()), new QFilter("billstatus", 
                                    "=", BillStatusEnum.OPEN.getVal()) });
                                if (bidOpen == null)
                                {

                                        bidOpen = BusinessDataServiceHelper.loadSingle(
                                                        appId + "_bidopen",
                                                        selectProperties,
                                                        new QFilter[] {
                                                        new QFilter("bidproject", "=", projectId),
                                                        new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),
                                                        new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()) });
                                }
                        } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType))
                            {
                                bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", 
                                    selectProperties, 
                                    new QFilter[] { new QFilter("bidproject", "=", 
                                            Long.valueOf(projectId)), new QFilter("opentype", 
                                            "=", BidOpenTypeEnum.TECHNICAL.getValue()), new QFilter("billstatus", 
                                            "=", BillStatusEnum.OPEN.getVal()) });
                                if (bidOpen == null) {
    
                                    bidOpen = BusinessDataServiceHelper.loadSingle(
                                                    appId + "_bidopen",
                                                    selectProperties,
                                                    new QFilter[] {
                                                    new QFilter("bidproject", "=", projectId),
                                                    new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
                                                    new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()) });
                                }
                            }
                        } else {
                                bidOpen = BusinessDataServiceHelper.loadSingle(
                                                appId + "_bidopen",
                                                selectProperties,
                                                new QFilter[] {
                                                new QFilter("bidproject", "=", projectId),
                                                new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()) });
                        }
                        if (bidOpen == null) {
                                return;
                        }
                        // The decision's bottom sections are cleared only after an opening was
                        // found, so a missing opening leaves the existing grid as it was.
                        DynamicObjectCollection openBottomSection = bidOpen
                                        .getDynamicObjectCollection("bottomsection");
                        DynamicObjectCollection bottomSection = decision
                                        .getDynamicObjectCollection("bottomsection");
                        bottomSection.clear();
                        for (int i = 0; i < openBottomSection.size(); i++) {

                                DynamicObject section = openBottomSection.get(i);

                                DynamicObject bottomSectionRow = bottomSection.addNew();
                                bottomSectionRow.set("botsectionname",
                                                section.get("botsectionname"));

                                DynamicObjectCollection bottomEntryCol = bottomSectionRow
                                                .getDynamicObjectCollection("bottomentry");
                                bottomEntryCol.clear();
                                DynamicObjectCollection openBottomEntryCol = section
                                                .getDynamicObjectCollection("bottomentry");
                                for (int j = 0; j < openBottomEntryCol.size(); j++) {
                                        DynamicObject entry = openBottomEntryCol.get(j);
                                        DynamicObject bottomEntry = bottomEntryCol.addNew();
                                        bottomEntry.set("botpurentrycontent",
                                                        entry.get("botpurentrycontent"));
                                        bottomEntry.set("botpurentryproject",
                                                        entry.get("botpurentryproject"));
                                        DynamicObject material = entry.getDynamicObject("botmaterialid");
                            if (material != null)
                            {
                              // As in the project copy, the material is reloaded with name, model
                              // number and unit name before it is set on the bottom entry.
                              material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] { new QFilter("id", 
                                    "=", (Long)material.getPkValue()) });
                            }
                                        bottomEntry.set("botmaterialid",
                                            material);
                                        bottomEntry.set("botbaseunit",
                                                        entry.getDynamicObject("botbaseunit"));
                                        bottomEntry.set("botmaterialdes",
                                                        entry.get("botmaterialdes"));
                                        bottomEntry.set("botqty",
                                                        entry.get("botqty"));
                                        bottomEntry.set("botcontrolamount",
                                                        entry.get("botcontrolamount"));
                                        bottomEntry.set("declareamount",
                                                        entry.get("declareamount"));
                                        bottomEntry.set("botcontrolvat",
                                                        entry.get("botcontrolvat"));
                                        bottomEntry.set("botctrlamtexceptvat",
                                                        entry.get("botctrlamtexceptvat"));
                                        bottomEntry.set("finalauditamount",
                                                        entry.get("finalauditamount"));
                                        bottomEntry.set("planamount",
                                                        entry.get("planamount"));
                                        bottomEntry.set("nottaxplanamount",
                                                        entry.get("nottaxplanamount"));
                                        // Each copied entry adds its final audit amount to the
                                        // running base price; entries of 100.00 and 250.50 give a
                                        // base price of 350.50.
                                        basePrice = basePrice.add(entry
                                                        .getBigDecimal("finalauditamount"));
                                        if (StringUtils.equals("rebm", appId)) {
                                                bottomEntry.set("botlistnumber",
                                                                entry.get("botlistnumber"));
                                                bottomEntry.set("botlistname",
                                                                entry.get("botlistname"));
                                                bottomEntry.set("botresourceitem",
                                                                entry.get("botresourceitem"));
                                        }
                                }
                        }

                        // The base price is set on the entity directly, so the field is refreshed
                        // on the view explicitly.
                        decision.set("baseprice", basePrice);
                        getView().updateView("baseprice");
                }
        }
        
        /**
         * 根据定底价数据，生成决标列表采购项目的数据
         */
        protected void getPurEntryDataFromBottomMake(String appId, DynamicObject decision, DynamicObject bidBottomMake){
                String billStatus = decision.getString("billstatus");
                BigDecimal basePrice = BigDecimal.ZERO;
                if("A".equals(billStatus) || "D".equals(billStatus)) {//已生效或者暂存
                        DynamicObjectCollection bottomSectionColl = decision.getDynamicObjectCollection("bottomsection");
                        bottomSectionColl.clear();
                        DynamicObjectCollection bidBottomMakeSectionColl = bidBottomMake.getDynamicObjectCollection("bidsection");
                        for(int i = 0; i < bidBottomMakeSectionColl.size(); i++){
                                DynamicObject bidBottomMakeSection = bidBottomMakeSectionColl.get(i);
                                DynamicObject decisionBottomSection = bottomSectionColl.addNew();
                                decisionBottomSection.set("botsectionname", bidBottomMakeSection.get("sectionname"));
                                DynamicObjectCollection decisionBottomEntryColl = decisionBottomSection.getDynamicObjectCollection("bottomentry");
                                DynamicObjectCollection projectEntryColl = bidBottomMakeSection.getDynamicObjectCollection("projectentry");
                                for (int j = 0; j < projectEntryColl.size(); j++) {
                                        DynamicObject decisionBottomEntry = decisionBottomEntryColl.addNew();
                                        DynamicObject projectEntry = projectEntryColl.get(j);
                                        decisionBottomEntry.set("botpurentrycontent", projectEntry.get("purentrycontent"));
                                        decisionBottomEntry.set("botpurentryproject", projectEntry.get("purentryproject"));
                                        decisionBottomEntry.set("botmaterialid", projectEntry.get("materialid"));
                                        decisionBottomEntry.set("botmaterialdes", projectEntry.get("materialdes"));
                                        decisionBottomEntry.set("botbaseunit", projectEntry.get("baseunit"));
                                        decisionBottomEntry.set("botcontrolamount", projectEntry.get("controlamount"));
                                        decisionBottomEntry.set("declareamount", projectEntry.get("declareamount"));
                                        decisionBottomEntry.set("botcontrolvat", projectEntry.get("controlvat"));
                                        decisionBottomEntry.set("botctrlamtexceptvat", projectEntry.get("ctrlamtexceptvat"));
                                        decisionBottomEntry.set("finalauditamount", projectEntry.get("finalauditamount"));
                                        decisionBottomEntry.set("botqty", projectEntry.get("qty"));
                                        decisionBottomEntry.set("planamount", projectEntry.get("planamount"));
                                        decisionBottomEntry.set("nottaxplanamount", projectEntry.get("nottaxplanamount"));
                                        // Same summation as the opening copy: two entries with
                                        // final audit amounts 200 and 300 leave a base price of
                                        // 500.
                                        basePrice = basePrice.add(projectEntry.getBigDecimal("finalauditamount"));
                                        if(StringUtils.equals("rebm", appId)){
                                                decisionBottomEntry.set("botlistnumber", projectEntry.get("listnumber"));
                                                decisionBottomEntry.set("botlistname", projectEntry.get("listname"));
                                                decisionBottomEntry.set("botresourceitem", projectEntry.get("resourceitem"));
                                        }
                                }
                        }
                        decision.set("baseprice", basePrice);
                        getView().updateView("baseprice");
                }
                
            
        }
        
        /**
         * 要根据表头的数据状态的变化，来控制整个模板的状态
         */
        @Override
        public void afterBindData(EventObject eventobject) {
                super.afterBindData(eventobject);
                setBillStatus();
                // 根据项目的开标处罚方式来设置总分和得分是否可编辑
                DynamicObject project = (DynamicObject) getModel().getValue("bidproject");
                String billstatus = (String) getModel().getValue("billstatus");
                getView().setVisible(Boolean.FALSE, "viewbidevaluationbtn");
                if(project != null){
                	// Notice and letter buttons follow status C here, but the enable parameter
                	// check further down sets the same two buttons again, so its outcome is what
                	// remains visible.
                	if (!StringUtils.equals(billstatus, "C")) {// 已审核的决标单才有中标通知和感谢函功能按钮
                		getView().setVisible(Boolean.FALSE,new String[]{"winnotice","thanksletter"});
                	}else{
                		getView().setVisible(Boolean.TRUE,new String[]{"winnotice","thanksletter"});
                	}
                	boolean isBidOpen = project.getBoolean("bidopen");
                	boolean isBidEvaluation = project.getBoolean("bidevaluation");
                	if(isBidEvaluation){
                		getView().setVisible(Boolean.TRUE, "viewbidevaluationbtn");
                	}else{
                    	getView().setVisible(Boolean.FALSE, "viewbidevaluationbtn");
                    }
                	// Without a public opening the decide way is locked, except that an empty
                	// decide way on a D status bill is unlocked and defaulted to the id from
                	// getDecideWayToWhetherHideScore. With a public opening it is always locked.
                	if(!isBidOpen){
                		getView().setEnable(Boolean.FALSE, "evaluatedecideway");
                		Object decide =  getModel().getValue("evaluatedecideway");
                		
                		if(decide==null &&StringUtils.equals(billstatus, "D")){
                			getView().setEnable(Boolean.TRUE, "evaluatedecideway");
                			getModel().setValue("evaluatedecideway", getDecideWayToWhetherHideScore());
                		}
            		}else{
            			getView().setEnable(Boolean.FALSE, "evaluatedecideway");
            		}
                }
                setScoreByDecideWay();
                String appId = getModel().getDataEntityType().getAppId();
                // The enable parameter is read for this app at the root org and governs the group
                // sending fields and the notice and letter buttons.
                boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
                if(!enable){//未启用集团集中开标时，隐藏是否集中集中发放中标通知书和是否集中发放感谢函的全选按钮
                	getView().setVisible(Boolean.FALSE, new String[]{"issendwinnotice","issendthanksletter","winnotice","thanksletter"});
                }else{
                	getView().setVisible(Boolean.TRUE, new String[]{"issendwinnotice","issendthanksletter","winnotice","thanksletter"});
                }
                
                //各标段都未集中发放中标通知书时隐藏确认字段；税率、费率换算为百分数显示
    			DynamicObject dataEntity = getModel().getDataEntity(true);
    			DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
    			Set<Boolean> flags = new HashSet<Boolean>();
    			// Each rate field of supplier rows and both detail entries is multiplied by 100 on
    			// the entity, turning 0.13 into 13, the percent form that propertyChanged divides
    			// by 100 again before computing tax. The same scaling is repeated after successful
    			// submit, audit and save in afterDoOperation.
    			if(bidSectionColl != null && bidSectionColl.size() > 0){
    				for(int i = 0; i < bidSectionColl.size(); i++){
    					boolean isSendWinNotice = bidSectionColl.get(i).getBoolean("issendwinnotice");
    					flags.add(isSendWinNotice);
    					DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
    					DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
    					DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
    					if(supplierColl != null && supplierColl.size() > 0){
							for(int j=0; j < supplierColl.size(); j++){
								supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
							}
    					}

    					if(supplierFinalColl != null && supplierFinalColl.size() > 0){
    						for(int j=0; j < supplierFinalColl.size(); j++){
    							supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
    							supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
    						}
    					}
    					if(supplierBackColl != null && supplierBackColl.size() > 0){
    						for(int j=0; j < supplierBackColl.size(); j++){
    							supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
    							supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
    						}
    					}
    				}
    				// Confirmation fields are hidden only when no section has the win notice
    				// sending flag set; with no sections the set stays empty and nothing is
    				// hidden.
    				if(!flags.contains(true)){
    					getView().setVisible(Boolean.FALSE, new String[]{"bidconfirmdes", "bidconfirmfile_new"});
    				}
    			}
    			
    			
    			// The rate values were changed on entity objects rather than through the model, so
    			// the three grids are refreshed explicitly.
    			getView().updateView("supplierentry");
    			getView().updateView("supfinaldetail");
    			getView().updateView("supbackdetail");
    			// 根据是否触发网上竞价设置是否显示为网上竞价清单和结果、设置网上竞价供应商得分是否可见
    			controlListBtnStatus();
    			
    			//如果标段默认一条，则隐藏标段选择先关字段
    			DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
    			// With zero or one bottom section the first bottom row is selected and the left
    			// panel collapsed, as there is nothing to choose between.
    			if(bottomsection.size()<=1){
    				setSectionVisible();
    			}
    			/**
    			 * 采购专业以招标公告为准
    			 */
    			DynamicObject purtype = null;
    			if(project != null){
	    			String docType = project.getString("doctype");
	    			// A business document type hides the technical file fields and technical
	    			// rounds.
	    			if(!StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), docType)){
	    				if(StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), docType)){
	    					getView().setVisible(Boolean.FALSE, new String[]{"techfile","techfile_new","techrounds"});
	    				}
	    			}
	    			purtype = project.getDynamicObject("purtype");
    			}
				// When the project has a purchase type, the project is reloaded to read bidtype: a
				// non-zero value hides the bottom content column, zero hides the material, model,
				// unit, quantity and price columns.
				if(purtype != null){
					DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project");
					int bidtype = bidProject.getInt("bidtype");
					if(bidtype != 0){
						//货物招标才有采购类目
						getView().setVisible(Boolean.FALSE, new String[]{"botpurentrycontent"});
					}else{
						getView().setVisible(Boolean.FALSE, new String[]{"botmaterialid"});
						getView().setVisible(Boolean.FALSE, new String[]{"botmaterialname"});
						getView().setVisible(Boolean.FALSE, new String[]{"botmaterialdes"});
						getView().setVisible(Boolean.FALSE, new String[]{"botmodel"});
						getView().setVisible(Boolean.FALSE, new String[]{"botunit"});
						getView().setVisible(Boolean.FALSE, new String[]{"botbaseunit"});
						getView().setVisible(Boolean.FALSE, new String[]{"botqty"});
						getView().setVisible(Boolean.FALSE, new String[]{"botinclutaxprice"});
					}
				}
				if (("D".equals(billstatus)) || ("A".equals(billstatus)) || ("B".equals(billstatus)) || ("I".equals(billstatus)))
				{
				    getView().setVisible(Boolean.FALSE, new String[] { "sendnoticeflag", "sendthanksletterflag" });
				} else {
				    getView().setVisible(Boolean.TRUE, new String[] { "sendnoticeflag", "sendthanksletterflag" });
				}
				setRoundsVisible();
        }
        
	/**
	 * 招标项目无在线投标明细时隐藏商务、技术轮次
	 */
	protected void setRoundsVisible() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
		Long id = bidproject.getLong("id");
		String tenappid = "ten";
		if (this.getModel().getDataEntityType().getAppId().equals("bid")) {
			tenappid = "ten";
		} else {
			tenappid = "resp";
		}
		boolean flag = QueryServiceHelper.exists(tenappid + "_online_bid_detail",
				new QFilter[] { new QFilter("bidproject", "=", id) });
		if (!flag) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bussrounds", "techrounds" });
		}
	}

	/**
	 * 选中底部标段首行并收起左侧面板
	 */
	protected void setSectionVisible() {
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		if (splitContainer == null) {
			return;
		}
		EntryGrid enGrid = this.getControl("bottomsection");
		enGrid.selectRows(0, true);
		splitContainer.hidePanel(SplitDirection.left, true);
	}

	/**
	 * 评标方式为空或为两种指定方式时隐藏评分字段,否则显示
	 */
	private void setScoreByDecideWay() {
		DynamicObject decide = (DynamicObject) this.getModel().getValue("evaluatedecideway");
		if (decide != null) {
			decide.getString("name");
			Long typeId = decide.getLong("id");
			if (!typeId.equals(500440734785081344L) && !typeId.equals(493255229064684544L)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "score" });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "score" });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "score" });
		}
	}
	
	
	/**
	 * 点击‘报价情况’时打开明细界面,点击操作列时下载文件
	 */
	public void cellClick(CellClickEvent paramCellClickEvent) {
		String field = paramCellClickEvent.getFieldKey();
		int index = paramCellClickEvent.getRow();
		if (index == -1) {
			return;
		}
		if ("commentdetail".equals(field)) {
			
			Long id = (Long) this.getModel().getValue("id");
			DynamicObject bidProjectf7 = (DynamicObject) this.getModel().getValue("bidproject");
			
			// The full project is loaded through the project service to read the material, rate
			// bidding and bid type flags passed to the detail form.
			DynamicObject bidProject = projectService.getBidProjectAllById(bidProjectf7.getLong("id"));
			// 是否原材料标
			boolean isMaterialpur =  bidProject.getBoolean("ismaterialpur");
			boolean isratebidding = bidProject.getBoolean("isratebidding"); // 是否费率类招标
			int bidType = bidProject.getInt("bidtype");
			Long bidprojectid = bidProject.getLong("id"); // 招标项目id
			
			EntryGrid grid = (EntryGrid) paramCellClickEvent.getSource();
			IEntryOperate operate = grid.getModel();
			int row = paramCellClickEvent.getRow();
			DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
			String supplierid = "";

			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			supplierid = supplier.getString("id");
			
			EntryGrid sectionGrid = this.getView().getControl("bidsection");
			IEntryOperate sectionOperate = sectionGrid.getModel();
			String sectionId = "";
			
			// The section comes from the section grid's current row, while the supplier comes from
			// the clicked row of the grid that raised the event.
			int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
			DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
			sectionId = sectionEntry.getString("id");
			String sectionName = sectionEntry.getString("sectionname");
			
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			para.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
			String billStatus = (String) this.getModel().getValue("billstatus");
			if ("A".equals(billStatus) || "D".equals(billStatus)) {
				OperationStatus status = OperationStatus.EDIT;
				para.setStatus(status);
			} else {
				OperationStatus status = OperationStatus.VIEW;
				para.setStatus(status);
			}
			para.setFormId(FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));
			// The section row index travels to the child form and comes back in its result, where
			// closedCallBack uses it to reselect the same section before writing values.
			para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));
			para.setCustomParam("supplierid", supplierid);
			para.setCustomParam("sectionId", sectionId);
			
			para.setCustomParam("isMaterialpur", isMaterialpur);	// 是否原材料标
			para.setCustomParam("isratebidding", isratebidding);	// 是否费率类招标
			para.setCustomParam("bidType", bidType);	// 招标类型

			para.setCustomParam("bidDecisionModelPK", this.getModel().getDataEntity().getPkValue());
			// This second id parameter replaces the primary key value set earlier with the value
			// of the id field.
			para.setCustomParam("id", id);
			// 对应标段、供应商下的控标金额与最终审定金额
			para.setCustomParam("amountMap", getBotControlAmountMap(sectionEntry, supplierid));

			para.setCustomParam("sectionName", sectionName);
			para.setCustomParam("bidprojectid", bidprojectid);

			CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
		} else if ("operationcolumnap".equals(field)) {
			this.fileDownLoad(paramCellClickEvent);
		}
	}

	/**
	 * 文件下载
	 * 
	 * @param event
	 */
	public void fileDownLoad(CellClickEvent event) {
		EntryGrid sectionGrid = this.getView().getControl("bidsection");
		IEntryOperate sectionOperate = sectionGrid.getModel();
		int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
		DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
		String sectionId = "";
		String sectionName = "";
		if (sectionEntry != null) {
			sectionId = sectionEntry.getString("id");
			sectionName = sectionEntry.getString("sectionname");
		}

		EntryGrid grid = (EntryGrid) event.getSource();
		IEntryOperate operate = grid.getModel();
		int row = event.getRow();
		DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
		String supplierId = "";
		String supplierName = "";
		if (supplierEntry != null) {
			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			supplierId = supplier.getString("id");
			supplierName = supplier.getString("name");
			if (sectionId.equals("") || supplierId.equals("")) {
				return;
			}
			ArrayList<Long> attachmentIds = new ArrayList<>();
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
			Object bidprojectId = bidproject.getPkValue();
			String docType = bidproject.getString("doctype");
			String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
			BidFileHelper.getFileUrl(supplierEntry, docType, attachmentIds, serviceAppId + "_decision", bidprojectId);
			String fielZipName = this.getFileZipName(bidprojectId, sectionName, supplierName, serviceAppId + "_decision",
					dataEntity.getPkValue(), serviceAppId);
			if (attachmentIds.size() == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("没有可下载的文件。", "BidDecisionEditUI_52",
						"scm-bid-formplugin", new Object[0]));
			} else {
				this.getView().download(BidFileHelper.downloadByAttachmentIds(fielZipName, attachmentIds));
				this.getView().showSuccessNotification(
						String.format(ResManager.loadKDString("%1$s个文件下载成功。", "BidDecisionEditUI_53",
								"scm-bid-formplugin", new Object[0]), new Object[] { attachmentIds.size() }));
			}
		}
	}

	/**
	 * Delegates unchanged to BidFileHelper, with the decision entity name built from the service
	 * app id passed as the bill form id.
	 */
	public String getFileZipName(Object bidprojectId, String sectionName, String supplierName, String formBillno,
			Object formId, String appid) {
		return BidFileHelper.getFileZipName(bidprojectId, sectionName, supplierName, formBillno, formId, appid);
	}

	/**
	 * 按标段汇总底部分录的控标金额与最终审定金额,合计大于0时放入结果
	 */
	protected Map<String, BigDecimal> getSectionTotalBotAmountMap() {
		Map<String, BigDecimal> BotSectionTotalAmountMap = new HashMap<String, BigDecimal>(16);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection bottomSectionCol = dataEntity.getDynamicObjectCollection("bottomsection");
		if (bottomSectionCol != null && bottomSectionCol.size() > 0) {
			for (DynamicObject bottomSection : bottomSectionCol) {
				String sectionName = bottomSection.getString("botsectionname");
				DynamicObjectCollection bottomEntryCol = bottomSection.getDynamicObjectCollection("bottomentry");
				BigDecimal sectionTotalBotControlAmount = BigDecimal.ZERO;
				BigDecimal sectionTotalFinalAuditAmount = BigDecimal.ZERO;
				for (DynamicObject bottomEntry : bottomEntryCol) {
					sectionTotalBotControlAmount = sectionTotalBotControlAmount
							.add(bottomEntry.getBigDecimal("botcontrolamount"));
					sectionTotalFinalAuditAmount = sectionTotalFinalAuditAmount
							.add(bottomEntry.getBigDecimal("finalauditamount"));
				}
				String totalControlKey = String.format("%s%s", sectionName, "totalControl");
				String totalFinalKey = String.format("%s%s", sectionName, "totalFinal");
				if (sectionTotalBotControlAmount.compareTo(BigDecimal.ZERO) > 0) {
					BotSectionTotalAmountMap.put(totalControlKey, sectionTotalBotControlAmount);
				}
				if (sectionTotalFinalAuditAmount.compareTo(BigDecimal.ZERO) > 0) {
					BotSectionTotalAmountMap.put(totalFinalKey, sectionTotalFinalAuditAmount);
				}
			}
		}
		return BotSectionTotalAmountMap;
	}

	/**
	 * 按标段、供应商及清单项组装底部分录的控标金额和最终审定金额(为0时记为空)
	 *
	 * @param sectionEntry 当前标段行的动态对象
	 * @param supplierId   当前供应商的id
	 */
	protected Map<String, Map<String, BigDecimal>> getBotControlAmountMap(DynamicObject sectionEntry,
			String supplierId) {
		Map<String, Map<String, BigDecimal>> map = new HashMap(16);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String appId = this.getModel().getDataEntityType().getAppId();
		String sectionId = sectionEntry.getString("id");
		String sectionName = sectionEntry.getString("sectionname");
		DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
		if (bottomsection.size() > 0) {
			for (DynamicObject section : bottomsection) {
				String sectionname = section.getString("botsectionname");
				if (!sectionName.equals(sectionname)) {
					continue;
				}
				DynamicObjectCollection bottomentry = section.getDynamicObjectCollection("bottomentry");
				for (DynamicObject entry : bottomentry) {
					String botPurEntryContent = null;
					// Blank content and blank descriptions are turned into null so they render the
					// same way as missing values in the key.
					if (StringUtils.isNotBlank(entry.getString("botpurentrycontent"))) {
						botPurEntryContent = entry.getString("botpurentrycontent");
					}
					BigDecimal botControlAmount = entry.getBigDecimal("botcontrolamount");
					BigDecimal finalAuditAmount = entry.getBigDecimal("finalauditamount");
					DynamicObject purProject = entry.getDynamicObject("botpurentryproject");
					String projectId = null;
					if (purProject != null) {
						projectId = purProject.getString("id");
					}
					String materialId = null;
					DynamicObject botMaterialId = entry.getDynamicObject("botmaterialid");
					if (botMaterialId != null) {
						materialId = botMaterialId.getString("id");
					}
					String resourceItemId = null;
					// Resource items take part in the key only for the rebm app; other apps always
					// contribute null for that position.
					if ("rebm".equals(appId)) {
						DynamicObject botResourceItem = entry.getDynamicObject("botresourceitem");
						if (botResourceItem != null) {
							resourceItemId = botResourceItem.getString("id");
						}
					}
					String botMaterialdes = null;
					if (StringUtils.isNotBlank(entry.getString("botmaterialdes"))) {
						botMaterialdes = entry.getString("botmaterialdes");
					}
					if (botControlAmount.compareTo(BigDecimal.ZERO) == 0) {
						botControlAmount = null;
					}
					if (finalAuditAmount.compareTo(BigDecimal.ZERO) == 0) {
						finalAuditAmount = null;
					}
					String key = String.format("%s%s%s%s%s%s%s", sectionId, supplierId, botPurEntryContent, projectId,
							materialId, resourceItemId, botMaterialdes);
					if (map.get("controlamount") == null) {
						Map<String, BigDecimal> controlMap = new HashMap(16);
						controlMap.put(key, botControlAmount);
						map.put("controlamount", controlMap);
					} else {
						Map<String, BigDecimal> controlMap = map.get("controlamount");
						controlMap.put(key, botControlAmount);
					}
					if (map.get("finalauditamount") == null) {
						Map<String, BigDecimal> finalMap = new HashMap(16);
						finalMap.put(key, finalAuditAmount);
						map.put("finalauditamount", finalMap);
					} else {
						Map<String, BigDecimal> finalMap = map.get("finalauditamount");
						finalMap.put(key, finalAuditAmount);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Double clicks need no handling; the empty body satisfies the CellClickListener interface.
	 */
	public void cellDoubleClick(CellClickEvent paramCellClickEvent) {
	}

	
	


	/**
	 * Dispatches on the action id of the closed child form: the section chooser for announcements,
	 * attachment counts, signing, the chooser for notices and letters, and the purchase detail
	 * editor. Each branch reads the return data in the shape its form hands back; a null result is
	 * ignored by most branches.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if(StringUtils.equals(closedCallBackEvent.getActionId(),FormTypeConstants.getFormConstant("annosection", this.getClass()))) {//选择生成公告标段
			// The chooser returns its own show parameter, the chosen row index, the section count
			// and the chosen section id; operType inside that parameter decides between
			// publishing, viewing and revoking.
			Map<String,Object> returnmap = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if(returnmap != null) {
				FormShowParameter parameter = (FormShowParameter)returnmap.get("parameter");
				int nowChose = (Integer)returnmap.get("nowChose");//取的当前选择的行索引
				int realChonse = (Integer)returnmap.get("realChonse");//取的标段数量
				Object sectionid = returnmap.get("sectionid");//取的标段id
				Object operType = parameter.getCustomParam("operType");                  //操作类型
				Object pkid = parameter.getCustomParam("pkid");                          //当前单据PK
				Long mainOrgId = Long.valueOf(parameter.getCustomParam("mainOrgId").toString());
				if(operType != null &&  operType.equals("opendecianno")) {//发布中标公告
					Object id = parameter.getCustomParam("id");                          //当前选择的行条目
					List<Map<String, Object>> sectionList =
							(List<Map<String, Object>>)parameter.getCustomParam("sectionList");//标段数组
					List<Map<String, Object>> choseSection = new ArrayList<Map<String, Object>>();
					// Only the chosen section is forwarded to the new announcement, as a list of
					// one, while the total count travels separately as sectionCount.
					choseSection.add(sectionList.get(nowChose));
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(
							FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setCustomParam("sectionCount",realChonse);
					showParameter.setStatus(OperationStatus.ADDNEW);
					showParameter.setCustomParam("dbid",id);
					showParameter.setCustomParam("pkid",pkid);
					showParameter.setCustomParam("mainOrgId",mainOrgId);
					showParameter.setCustomParam("parentType","decision");
					showParameter.setCustomParam("sectionList",choseSection);
					showParameter.setCaption(ResManager.loadKDString("中标公告","BidDecisionEditUI_3",
							"scm-bid-formplugin", new Object[0]));
					this.getView().showForm(showParameter);
				}else if(operType != null && operType.equals("checkdecianno")) {//查看公告
						//校验公告是否已经编制
						Map<String,Object> map = annocumentService.getAnnouncementPKIdMap(pkid,"decision",sectionid);
						if(map != null) {
							FormShowParameter showParameter = new FormShowParameter();
							showParameter.setFormId(
									FormTypeConstants.getFormConstant("announcement_preview", this.getClass()));
							showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							showParameter.setStatus(OperationStatus.VIEW);
							showParameter.setCustomParam("annomap",map);
							showParameter.setCustomParam("attachformid",
									FormTypeConstants.getFormConstant("announcement", this.getClass()));
							if(parameter.getCustomParam("purtype") != null) {
								showParameter.setCustomParam("purtype",parameter.getCustomParam("purtype"));
							}
							this.getView().showForm(showParameter);
						}else {
							this.getView().showTipNotification(ResManager.loadKDString("未编制中标公告，不允许查看。",
									"BidDecisionEditUI_4", "scm-bid-formplugin", new Object[0]));
						}
				}else if(operType != null && operType.equals("revokedescanno")) {//撤销公告
					// A SAVE status gets a tip that there is nothing to revoke, RELEASED is
					// switched back through changeAnnoStatusToA, and any other non-null status
					// does nothing.
					String billStatus = annocumentService.getBillStatus(pkid,"decision",sectionid);//获取公告状态
					if(billStatus!=null) {
						if(billStatus.equals(BillStatusEnum.SAVE.getVal())){
							this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
									"BidDecisionEditUI_5", "scm-bid-formplugin", new Object[0]));
						}
						if(billStatus.equals(BillStatusEnum.RELEASED.getVal())){
							annocumentService.changeAnnoStatusToA(pkid,"decision",sectionid);
							this.getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。",
									"BidDecisionEditUI_6", "scm-bid-formplugin", new Object[0]));
						}
					}else {
						this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
								"BidDecisionEditUI_5", "scm-bid-formplugin", new Object[0]));
					}
				}
			}
		}
		
		// The attachment form returns the field key, the attachment count and the row index; the
		// count is written into that field at that row.
		if (returnData != null && "attachment".equals(actionId)) {
			Map<String, Object> map = (Map<String, Object>) returnData;
			String clickFieldName = (String) map.get("type");
			Integer size = (Integer) map.get("size");
			Integer rowIndex = (Integer) map.get("rowIndex");
			this.getModel().setValue(clickFieldName, size, rowIndex.intValue());
		}else if("sign".equals(actionId)) {
			Object rd = closedCallBackEvent.getReturnData();
			if(rd == null || !"signSuccess".equals(rd)) {
				return;
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("签约成功。",
					"BidDecisionEditUI_7", "scm-bid-formplugin", new Object[0]));
			Object id = this.getModel().getDataEntity().getPkValue();
			DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("decision", this.getClass()));
			DynamicObjectCollection decisionSectionCol = 
					decision.getDynamicObjectCollection("bidsection");
			Map<Object, String> signDetail4Section = new HashMap<Object, String>(16);
			for (DynamicObject decisionSection : decisionSectionCol) {
				signDetail4Section.put(decisionSection.getPkValue(), 
						decisionSection.getString("signstatus"));
			}
			
			
			DynamicObjectCollection doc = this.getModel().getEntryEntity("bidsection");
			for(int i=0;i<doc.size();i++) {
				DynamicObject section = doc.get(i);
				Object id4Section = section.getPkValue();
				if(id4Section == null) {
					continue;
				}
				
				String signStatus = signDetail4Section.get(id4Section);
				if(signStatus == null) {
					continue;
				}
				
				this.getModel().setValue("signstatus", signStatus, i);
			}
		}else if(FormTypeConstants.getFormConstant("selectsection", this.getClass()).equals(actionId)) {
			Object bidDecisionId =
					this.getModel().getDataEntity().getPkValue();
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (returnDataMap == null)
				return;
			Object noticeOrLetter = returnDataMap.get("noticeOrLetter");
			Object sectionId = returnDataMap.get("sectionId");
			
			DynamicObject bidDecision = service.getBidDecisionSingle((Long) bidDecisionId);
			BillShowParameter showParameter = new BillShowParameter();
			String sectionName = "";
			if("notice".equals(noticeOrLetter.toString())) {
				showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", this.getClass()));
				//判断是发送还是查看
				DynamicObject bidProject = (DynamicObject) bidDecision.get("bidproject");
				Object noticeId = null;
				boolean issendwinnotice = false;
				DynamicObjectCollection bidSectionDynamicObjectCollection =(DynamicObjectCollection) bidDecision.get("bidsection");
				for(DynamicObject sectionItem : bidSectionDynamicObjectCollection) {
					// The chosen section is found by comparing ids as text; its sent flag and name
					// are kept for the target form.
					if(sectionId.toString().equals(sectionItem.get("id").toString())) {
						issendwinnotice =(Boolean) sectionItem.get("issendwinnotice");
						sectionName =sectionItem.getString("sectionname");
					}
				}
				if(issendwinnotice) {
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setCaption(ResManager.loadKDString("查看中标通知书",
							"BidDecisionEditUI_8", "scm-bid-formplugin", new Object[0]));
				}else {
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCaption(ResManager.loadKDString("发送中标通知书",
							"BidDecisionEditUI_9", "scm-bid-formplugin", new Object[0]));
				}
				if(bidProject!=null) {
					QFilter projectFilter = new QFilter("bidproject.id", "=",
							bidProject.getLong("id"));
					QFilter decisitionSectionFilter = new QFilter("decisionsectionid", "=",
							Long.parseLong(sectionId.toString()));
					// The existing notice is looked up by project and decision section id; when
					// none exists the primary key stays null and the form opens without one.
					DynamicObject winnotice =QueryServiceHelper.queryOne(
							FormTypeConstants.getFormConstant("winnotice", this.getClass()),
							"id", new QFilter[] {projectFilter,decisitionSectionFilter});
					if(winnotice!=null) {
						noticeId = winnotice.get("id");
					}
					
				}
				showParameter.setPkId(noticeId);
				
			}else if("letter".equals(noticeOrLetter.toString())) {
				List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId,
						bidDecision);
				// When every supplier in the section is recommended there is nobody to thank, so a
				// tip is shown and no form opens.
				if (listSuppliers == null || listSuppliers.size() <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前标段下的供应商均已中标，不需要发送感谢信。",
							"BidDecisionEditUI_10", "scm-bid-formplugin", new Object[0]));
					return;
				}
				showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter", this.getClass()));
				//判断是发送还是查看
				DynamicObject bidProject = (DynamicObject) bidDecision.get("bidproject");
				Object letterId = null;
				boolean issendthanksletter = false;
				DynamicObjectCollection bidSectionDynamicObjectCollection =(DynamicObjectCollection) bidDecision.get("bidsection");
				for(DynamicObject sectionItem : bidSectionDynamicObjectCollection) {
					if(sectionId.toString().equals(sectionItem.get("id").toString())) {
						issendthanksletter =(Boolean) sectionItem.get("issendthanksletter");
						sectionName =sectionItem.getString("sectionname");
					}
				}
				if(issendthanksletter) {
					showParameter.setStatus(OperationStatus.VIEW);
					showParameter.setCaption(ResManager.loadKDString("查看感谢信",
							"BidDecisionEditUI_11", "scm-bid-formplugin", new Object[0]));
				}else {
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCaption(ResManager.loadKDString("发送感谢信",
							"BidDecisionEditUI_12", "scm-bid-formplugin", new Object[0]));
				}
				if(bidProject!=null) {
					QFilter projectFilter = new QFilter("bidproject.id", "=",
							bidProject.getLong("id"));
					QFilter decisitionSectionFilter = new QFilter("decisionsectionid", "=",
							Long.parseLong(sectionId.toString()));
					DynamicObject thanksletter =QueryServiceHelper.queryOne(
							FormTypeConstants.getFormConstant("thanksletter", this.getClass()),
							"id", new QFilter[] {projectFilter,decisitionSectionFilter});
					if(thanksletter!=null) {
						letterId = thanksletter.get("id");
					}
					
				}
				showParameter.setPkId(letterId);
				
			}
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("sectionId", sectionId);
			showParameter.setCustomParam("bidDecisionId", bidDecisionId);
			showParameter.setCustomParam("sectionName",sectionName);

			showParameter.setHasRight(true);
			this.getView().showForm(showParameter);
		
		}
		// The purchase detail form returns an array whose first element is a map holding the
		// section row index, the supplier id, resultList (back detail values) and finalResultList
		// (final detail values keyed by supplier, content, object, material, description and
		// resource item).
		if(FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()).equals(actionId)&&closedCallBackEvent.getReturnData()!=null) {
			//回显备评分的数据 
			Object[] resultObject = (Object[])closedCallBackEvent.getReturnData();
			HashMap<String,Object> resultMap = (HashMap<String,Object>)resultObject[0];
			int entryCurrentRowIndex = (int) resultMap.get("entryCurrentRowIndex");
			String supplierid = (String) resultMap.get("supplierid");
			ArrayList  resultList  = (ArrayList) resultMap.get("resultList");
			Map<String, Map<String,Object>> finalResultMap = (Map<String,Map<String,Object>>) resultMap.get("finalResultList");
			//当前分录行设值成当前行
			IDataModel model = this.getModel();
			// Making the returned section the current row lets the row-indexed setValue calls
			// below address that section's detail and supplier rows.
			model.setEntryCurrentRowIndex("bidsection", entryCurrentRowIndex);
			DynamicObject currencySection = model.getEntryRowEntity("bidsection", entryCurrentRowIndex);
			DynamicObjectCollection parentFinalPurDetails =
					currencySection.getDynamicObjectCollection("supfinaldetail");
			DynamicObjectCollection parentBackPurDetails =
					currencySection.getDynamicObjectCollection("supbackdetail");
			DynamicObjectCollection parentPurEntrys =
					currencySection.getDynamicObjectCollection("supplierentry");
			
			BigDecimal tenderprice = new BigDecimal(0);
			BigDecimal taxrate = new BigDecimal(0);
			BigDecimal pricevat = new BigDecimal(0);
			BigDecimal exceptvat = new BigDecimal(0);
			BigDecimal supplierRateSum = new BigDecimal(0);
			BigDecimal supplierRateCount = new BigDecimal(0);
			BigDecimal ltenderprice = new BigDecimal(0);
			BigDecimal ltaxrate = new BigDecimal(0);
			BigDecimal lpricevat = new BigDecimal(0);
			BigDecimal lexceptvat = new BigDecimal(0);
			BigDecimal lsupplierRateSum = new BigDecimal(0);
			BigDecimal lsupplierRateCount = new BigDecimal(0);
			String appId = this.getModel().getDataEntityType().getAppId();
			
			
			//首先回显备评的数据
			//记录招投标明细的税率，用于判断税率是否唯一
			Set<BigDecimal> taxSet = new HashSet<>();
			int l = parentBackPurDetails.size();
			
			// Each back row of the supplier is matched against every returned map on content,
			// object id, material id, description and, for rebm, resource item, with empty text
			// standing for a missing value. Matched rows take the returned prices and add to the
			// totals: amounts 113 and 226 with tax 13 and 26 and net 100 and 200 sum to tender
			// price 339, tax 39 and net 300.
			for(int i = 0;i<l;i++) {
				DynamicObject parentBackPurDetail = parentBackPurDetails.get(i);
				//获取当前分录的供应商
				String parentSupplierid = parentBackPurDetail.getDynamicObject("pursupplier").getString("id");
				String ppurentrycontent = parentBackPurDetail.getString("purentrycontent") == null?"":parentBackPurDetail.getString("purentrycontent");
				String ppurentryprojectid = parentBackPurDetail.getDynamicObject("purentryproject") == null?"":parentBackPurDetail.getDynamicObject("purentryproject").getString("id");
				String pmaterialid = parentBackPurDetail.getDynamicObject("materialid") == null?"":parentBackPurDetail.getDynamicObject("materialid").getString("id");
				String pmaterialdes = parentBackPurDetail.getString("materialdes") == null?"":parentBackPurDetail.getString("materialdes");
				String presourceitem = "";
				if("rebm".equals(appId)) {
					presourceitem = parentBackPurDetail.getDynamicObject("resourceitem") == null?"":parentBackPurDetail.getDynamicObject("resourceitem").getString("id");
				}
				//当前供应商的分录行
				if(StringUtils.equals(supplierid, parentSupplierid)) {
					//遍历选中的分录数据，匹配上就设值
					int ll= resultList.size();
					for(int ii = 0;ii<ll;ii++) {
						Map<String,Object>  resultDetailMap = (Map<String,Object>)resultList.get(ii);
						String purentrycontent = (String) resultDetailMap.get("purentrycontent");
						String purentryprojectid = (String) resultDetailMap.get("purentryprojectid");
						String materialid = (String) resultDetailMap.get("materialid");
						String materialdes = (String) resultDetailMap.get("materialdes");
						String resourceitem = resultDetailMap.get("resourceitem") == null?"":resultDetailMap.get("resourceitem").toString();
						if(StringUtils.equals(ppurentrycontent, purentrycontent) && StringUtils.equals(ppurentryprojectid, purentryprojectid)
								&& StringUtils.equals(pmaterialid, materialid) && StringUtils.equals(pmaterialdes, materialdes) && 
								StringUtils.equals(presourceitem, resourceitem)) {
							//匹配上的分录行直接回填
							model.setValue("inclutaxprice", resultDetailMap.get("inclutaxprice"), i);
							model.setValue("inclutaxamount", resultDetailMap.get("inclutaxamount"), i);
							model.setValue("bd_taxrate", resultDetailMap.get("bd_taxrate"), i);
							model.setValue("taxrate", resultDetailMap.get("taxrate"), i);
							model.setValue("taxamount", resultDetailMap.get("taxamount"), i);
							model.setValue("excepttaxamount", resultDetailMap.get("excepttaxamount"), i);
							model.setValue("qty", resultDetailMap.get("qty"), i);
							model.setValue("costrate", resultDetailMap.get("costrate"), i);
							//汇总招投标费用
							tenderprice = tenderprice.add(new BigDecimal(resultDetailMap.get("inclutaxamount")+""));
							pricevat = pricevat.add(new BigDecimal(resultDetailMap.get("taxamount")+""));
							exceptvat = exceptvat.add(new BigDecimal(resultDetailMap.get("excepttaxamount")+""));
							//汇率值需要分开算
							supplierRateSum = supplierRateSum.add(new BigDecimal(resultDetailMap.get("costrate")+""));
							supplierRateCount = supplierRateCount.add(new BigDecimal(1));
							//记录分录的税率
							taxSet.add((BigDecimal) resultDetailMap.get("taxrate"));
							
						}
					}
				}
			}
			//赋值招投标费用汇总
			
			if(parentPurEntrys != null && parentPurEntrys.size()>0) {
				int l1 = parentPurEntrys.size();
				for(int i = 0;i<l1;i++) {
					DynamicObject parentPurEntry = parentPurEntrys.get(i);
					if(StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))){
						//明细不止一行且税率不唯一时，按合计重新计算税率
						if(resultList.size() != 1 && taxSet.size() != 1) {
							//总体税金/总体不含税价=总体税率
							if(exceptvat.compareTo(new BigDecimal(0))!=0) {
								//保留四位小数，设值到汇总分录上
								taxrate = pricevat.divide(exceptvat, 4, BigDecimal.ROUND_HALF_UP);
								model.setValue("tendertaxrate", taxrate.multiply(new BigDecimal("100")), i);
							}
						}else {
							//只有一行明细或税率唯一时，直接取第一行明细的税率
							Map<String,Object>  resultDetailMap = (Map<String,Object>)resultList.get(0);
							model.setValue("tendertaxrate", resultDetailMap.get("taxrate"), i);
						}
						model.setValue("tendervat",pricevat, i);
						model.setValue("tenderexceptvat",exceptvat, i);
						model.setValue("tenderprice",tenderprice, i);
						// The rate field receives the sum of matched cost rates, and the tender
						// totals are written onto the supplier row through the model.
						model.setValue("rate",supplierRateSum, i);
					}
				}
			}
			
			// The tax rate set is emptied so it can collect final detail rates separately from the
			// back detail rates.
			taxSet.clear();
			//然后处理终审明细的数据
			int l1 = parentFinalPurDetails.size();
			for(int i = 0;i<l1;i++) {
				DynamicObject parentFinalPurDetail = parentFinalPurDetails.get(i);
				//获取当前分录的供应商
				String parentSupplierid = parentFinalPurDetail.getDynamicObject("lpursupplier").getString("id");
				String ppurentrycontent = parentFinalPurDetail.getString("lpurentrycontent") == null?"":parentFinalPurDetail.getString("lpurentrycontent");
				String ppurentryprojectid = parentFinalPurDetail.getDynamicObject("lpurentryproject") == null?"":parentFinalPurDetail.getDynamicObject("lpurentryproject").getString("id");
				String pmaterialid = parentFinalPurDetail.getDynamicObject("lmaterialid") == null?"":parentFinalPurDetail.getDynamicObject("lmaterialid").getString("id");
				String pmaterialdes = parentFinalPurDetail.getString("lmaterialdes") == null?"":parentFinalPurDetail.getString("lmaterialdes");
				String presourceitem = "";
				if("rebm".equals(appId)) {
					presourceitem = parentFinalPurDetail.getDynamicObject("lresourceitem") == null?"":parentFinalPurDetail.getDynamicObject("lresourceitem").getString("id");
				}
				//首先生成MAPKEY值
				String key = parentSupplierid+ppurentrycontent+ppurentryprojectid+pmaterialid+pmaterialdes+presourceitem;
				//当前供应商的分录行
				if(StringUtils.equals(supplierid, parentSupplierid)) {
					//遍历提交map的数据，如果包含就设值，不包含就标记删除
					Map<String,Object> dataMap = finalResultMap.get(key);
					// A final row of this supplier whose key is absent from the returned map is
					// flagged as deleted on the page, directly on the entity; rows that are
					// present take the returned values and add to the final totals.
					if(dataMap == null) {
						//标记为页面已删除
						parentFinalPurDetail.set("isdelinsonpage",Boolean.TRUE);
					}else {
						//回填基础数据
						model.setValue("linclutaxprice", dataMap.get("linclutaxprice"), i);
						model.setValue("linclutaxamount", dataMap.get("linclutaxamount"), i);
						model.setValue("lbd_taxrate", dataMap.get("lbd_taxrate"), i);
						model.setValue("ltaxrate", dataMap.get("ltaxrate"), i);
						model.setValue("ltaxamount", dataMap.get("ltaxamount"), i);
						model.setValue("lqty", dataMap.get("lqty"), i);
						model.setValue("lexcepttaxamount", dataMap.get("lexcepttaxamount"), i);
						model.setValue("lcostrate", dataMap.get("lcostrate"), i);
						
						ltenderprice = ltenderprice.add(new BigDecimal(dataMap.get("linclutaxamount")+""));
						lpricevat = lpricevat.add(new BigDecimal(dataMap.get("ltaxamount")+""));
						lexceptvat = lexceptvat.add(new BigDecimal(dataMap.get("lexcepttaxamount")+""));
						//汇率值需要分开算
						lsupplierRateSum = lsupplierRateSum.add(new BigDecimal(dataMap.get("lcostrate")+""));
						lsupplierRateCount = lsupplierRateCount.add(new BigDecimal(1));
						taxSet.add(new BigDecimal(dataMap.get("ltaxrate")+""));
					}
				}
			}
			//汇总终审数据到供应商分录
			parentPurEntrys = this.getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex)
					.getDynamicObjectCollection("supplierentry");
			if(parentPurEntrys != null && parentPurEntrys.size()>0) {
				int l2 = parentPurEntrys.size();
				for(int i = 0;i<l2;i++) {
					DynamicObject parentPurEntry = parentPurEntrys.get(i);
					if(StringUtils.equals(supplierid,parentPurEntry.getDynamicObject("supplier").getString("id"))) {
						//终审税率唯一时直接取该税率，否则按合计计算
						if(taxSet.size() != 1) {
							//总体税金/总体不含税价=总体税率，保留4位小数
							ltaxrate = lexceptvat.compareTo(BigDecimal.ZERO) == 0?BigDecimal.ZERO:lpricevat.divide(lexceptvat, 4, BigDecimal.ROUND_HALF_UP);
						}else {
							ltaxrate = taxSet.iterator().next().divide(new BigDecimal("100"));
						}
						parentPurEntry.set("finaltaxrate", ltaxrate.multiply(new BigDecimal("100")));
						parentPurEntry.set("finalvat", lpricevat);
						parentPurEntry.set("finalexceptvat", lexceptvat);
						parentPurEntry.set("finalprice", ltenderprice);
						parentPurEntry.set("finalrate", lsupplierRateSum);
						
						// After the first matching supplier row is updated, the rows are reranked
						// by decide way, header totals summed, and the method returns.
						this.getView().updateView("supplierentry");
						DynamicObject evaluatedecideway = model.getDataEntity(true)
								.getDynamicObject("evaluatedecideway");
						evaluatedecideway.getString("name");
						Long typeId = evaluatedecideway.getLong("id");
				        if(typeId.equals(500440734785081344L)||typeId.equals(493255229064684544L)) {
				        	rangeSupplierEntry();
						}else {
				    		rangeSupplierEntryByScore();	 
						}
						//核算终审合计
						sumAmount();
						return;
					}
				}
			}
		}
    }



    /**
     * Marks every operation with the option form=edit, serves the download of all files, and
     * cancels any operation on a bill that was loaded from the database but no longer exists
     * there. It then blocks save and submit while an unaudited supplier invalidation bill exists.
     * The remaining checks run per operation key: confirmations, permission checks, status checks
     * and navigation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        Lang lang = RequestContext.get().getLang();
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        //设置form为edit传到后台
        operate.getOption().setVariableValue("form", "edit");
        String operateKey = operate.getOperateKey();
        Object bidDecisionId = getModel().getDataEntity().getPkValue();
        if ("alldownfile".equals(operateKey)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            String billno = bidProject.getString("billno");
            String fileName = String.format(ResManager.loadKDString("%s定标附件", "BidDecisionEditUI_54",
                    "scm-bid-formplugin"), billno);
            String docType = bidProject.getString("doctype");
            getView().download(BidFileHelper.downAllFile(fileName, dataEntity.getPkValue(), serviceAppId + "_decision",
                    serviceAppId, docType));
        }
        // A bill read from the database but missing now is stale: close still closes the view,
        // every other operation is cancelled with a tip and the form is marked unchanged so
        // closing does not prompt.
        boolean fromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        QFilter myFilter = new QFilter("id", "=", bidDecisionId);
        DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[]{myFilter});
        if (fromDb && null == exitDecision) {
            beforeDoOperationEventArgs.setCancel(true);
            if ("close".equals(operateKey)) {
                getView().close();
            } else {
                getView().showTipNotification(ResManager.loadKDString("数据已经过期，请关闭页面重新操作。",
                        "BidDecisionEditUI_13", "scm-bid-formplugin"));
                getModel().setDataChanged(false);
            }
            return;
        }
        // Saved bills are reloaded from the database so status and section checks see stored
        // values; a new bill uses the model entity.
        DynamicObject bidDecision = fromDb ? BusinessDataServiceHelper.loadSingle(bidDecisionId,
                FormTypeConstants.getFormConstant("decision", getClass())) : getModel().getDataEntity(true);
        DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
        DynamicObject org = bidDecision.getDynamicObject("org");
        Long orgId = (Long) org.getPkValue();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        if(StringUtils.equals(operate.getOperateKey(), "submit") ||StringUtils.equals(operate.getOperateKey(), "save")){
            boolean exsitInval = SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(bidProject,this.getBillId().split("_")[0]);
            if(exsitInval){
                this.getView().showTipNotification(ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作。",
                        "BidDecisionEditUI_56", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }
        if ("save".equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject();
            // A save without the afterconfirm option runs checkPurEntryData; any tips cancel this
            // save and show a confirm whose Yes answer starts a new save carrying the option. The
            // option is then set on this operation on every pass.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                List<String> confirmTips = checkPurEntryData();
                if (confirmTips != null && confirmTips.size() > 0) {
                    String[] tips = confirmTips.toArray(new String[]{});
                    beforeDoOperationEventArgs.setCancel(true);
                    StringBuilder s = new StringBuilder();
                    // One tip is shown as is; several are numbered, as in 1、first tip then
                    // 2、second tip, each ending with a line break.
                    if (confirmTips.size() == 1) {
                        s.append(tips[0]);
                    } else {
                        int i = 0;
                        for (String confirmTip : confirmTips) {
                            String value = (++i) + "、" + confirmTip + "\r\n";
                            s.append(value);
                        }
                    }
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(operateKey, this);
                    this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            confirmCallBackListener);
                }
            }
            operate.getOption().setVariableValue("afterconfirm", "true");
        }
        if (StringUtils.equals(operateKey, "releasedescacco")) {
            // Publishing, viewing and revoking the decision announcement each require their own
            // permission item for the bill's org and app; without it the operation is cancelled
            // with an error notice.
            boolean hasPermission = PermissionHepler.checkPermission("QXX0117", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("没有发布中标公告的权限。",
                        "BidDecisionEditUI_14", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "checkdescacco")) {
            boolean hasPermission = PermissionHepler.checkPermission("QXX0118", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("没有查看中标公告的权限。",
                        "BidDecisionEditUI_15", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "revokedescacco")) {
            boolean hasPermission = PermissionHepler.checkPermission("QXX0119", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("没有撤销中标公告的权限。",
                        "BidDecisionEditUI_16", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }

        // Viewing the evaluation opens the latest status C bid evaluation of the project by audit
        // date, or shows a tip when none exists; the operation is cancelled in every case because
        // only navigation is wanted.
        if (StringUtils.equals(operateKey, "viewbidevaluationmsg")) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("bidevaluation", getClass()));
            DynamicObject project = (DynamicObject) getModel().getValue("bidproject");
            if (project != null) {
                DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load("bid_bidevaluation",
                        "id,auditdate",
                        new QFilter[]{new QFilter("bidproject.id", "=", project.getPkValue()),
                                new QFilter("billstatus", "=", "C")},
                        "auditdate desc");
                if (bidEvaluations != null && bidEvaluations.length > 0) {
                    showParameter.setPkId(bidEvaluations[0].getPkValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("viewSource",
                            FormTypeConstants.getFormConstant("decision", getClass()));
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在评标信息，无法查看。",
                            "BidDecisionEditUI_17", "scm-bid-formplugin"));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在评标信息，无法查看。",
                        "BidDecisionEditUI_17", "scm-bid-formplugin"));
            }
            beforeDoOperationEventArgs.setCancel(true);
        } else if (StringUtils.equals(operateKey, "audit")) {
            Long id = (Long) getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            String status = data.getString("billstatus");
            if (!StringUtils.equals(status, BillStatusEnum.AUDITING.getVal())
                    && !StringUtils.equals(status, BillStatusEnum.SUBMIT.getVal())) {
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (StringUtils.equals(operateKey, "unaudit")) {
            Object pkValue = getModel().getDataEntity().getPkValue();
            Object pkid = annocumentService.getProjectPKId(pkValue);

            Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(pkValue);
            if (pidAndSecColMap != null) {
                List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
                for (int i = 0; i < sectionList.size(); i++) {
                    String billStatus = annocumentService.getBillStatus(pkid, "decision",
                            sectionList.get(i).get("sectionPkid"));
                    if (billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                        beforeDoOperationEventArgs.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该立项已发布中标公告，不允许反审核。",
                                "BidDecisionEditUI_19", "scm-bid-formplugin"));
                        return;
                    }
                }
            }

            Object bidProjectId = service.getBidProjectId(Long.parseLong(pkValue.toString()));
            Long projectId = Long.parseLong(bidProjectId.toString());
            DynamicObject winNotice = winNoticeService.getWinNoticeByProjectId(projectId, "id");
            DynamicObject thanksLetter = thanksLetterService.getThanksLetterByProjectId(projectId, "id");
            if (winNotice != null) {
                if (thanksLetter != null) {
                    beforeDoOperationEventArgs.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书和感谢信，不允许反审核。",
                            "BidDecisionEditUI_20", "scm-bid-formplugin"));
                    return;
                }
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书，不允许反审核。",
                        "BidDecisionEditUI_21", "scm-bid-formplugin"));
                return;
            } else if (thanksLetter != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送感谢信，不允许反审核。",
                        "BidDecisionEditUI_22", "scm-bid-formplugin"));
                return;
            }
            winNoticeService.deleteWinNoticeByProjectId(projectId);
            thanksLetterService.deleteThanksLetterByProjectId(projectId);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                DynamicObjectCollection supplierCollection = bidSectionCollection.get(i)
                        .getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        } else if (StringUtils.equals(operateKey, "winnotice")) {
            Long id = (Long) getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            if (!BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))
                    && !"S".equals(data.getString("billstatus"))
                    && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对已审核的数据发布中标通知书。",
                        "BidDecisionEditUI_23", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionColl);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "notice");
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                DynamicObject sectionDynamicObject = sectionColl.get(0);
                showParameter.setCustomParam("sectionId", sectionDynamicObject.get("id"));
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName",
                        ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin"));
                Object noticeId = null;
                if (bidProject != null) {
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject winnotice = QueryServiceHelper.queryOne(
                            FormTypeConstants.getFormConstant("winnotice", getClass()),
                            "id", new QFilter[]{qFilter});
                    if (winnotice != null) {
                        noticeId = winnotice.get("id");
                    }
                }
                showParameter.setPkId(noticeId);
                showParameter.setHasRight(true);
                boolean issendwinnotice = (Boolean) sectionDynamicObject.get("issendwinnotice");
                if (issendwinnotice) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看中标通知书", "BidDecisionEditUI_8", "scm-bid-formplugin"));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送中标通知书", "BidDecisionEditUI_9", "scm-bid-formplugin"));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "thanksletter")) {
            Long id = (Long) getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            if (!BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))
                    && !"S".equals(data.getString("billstatus"))
                    && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对已审核的数据发布感谢信。",
                        "BidDecisionEditUI_24", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObjectCollection sectionCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionCollection);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "letter");
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                DynamicObject section = sectionCollection.get(0);
                Object sectionId = section.get("id");
                List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
                if (listSuppliers == null || listSuppliers.size() <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前标段下的供应商均已中标，不需要发送感谢信。",
                            "BidDecisionEditUI_10", "scm-bid-formplugin"));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
                showParameter.setCustomParam("sectionId", sectionId);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName",
                        ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin"));
                Object letterId = null;
                if (bidProject != null) {
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject thanksletter = QueryServiceHelper.queryOne(
                            FormTypeConstants.getFormConstant("thanksletter", getClass()),
                            "id", new QFilter[]{qFilter});
                    if (thanksletter != null) {
                        letterId = thanksletter.get("id");
                    }
                }
                showParameter.setPkId(letterId);
                boolean issendthanksletter = (Boolean) section.get("issendthanksletter");
                if (issendthanksletter) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看感谢信", "BidDecisionEditUI_11", "scm-bid-formplugin"));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送感谢信", "BidDecisionEditUI_12", "scm-bid-formplugin"));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "submit")) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            RefObject<String> afterConfirm = new RefObject();
            boolean isratebidding = (boolean) bidProject.get("isratebidding");
            String docType = bidProject.getString("doctype");
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                boolean flag = false;
                if (sections != null && !sections.isEmpty()) {
                    for (DynamicObject section : sections) {
                        DynamicObjectCollection supEntries = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplier : supEntries) {
                            int techfile_new = supplier.getDynamicObjectCollection("techfile_new").size();
                            int commfile_new = supplier.getDynamicObjectCollection("commfile_new").size();
                            if (isratebidding) {
                                BigDecimal finalRate = supplier.getBigDecimal("finalrate");
                                BigDecimal rate = supplier.getBigDecimal("rate");
                                if (finalRate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                                    flag = true;
                                    break;
                                } else if (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                                    flag = true;
                                    break;
                                } else if (commfile_new == 0) {
                                    flag = true;
                                    break;
                                }
                            } else {
                                BigDecimal finalprice = supplier.getBigDecimal("finalprice");
                                if (finalprice == null || commfile_new == 0 || finalprice.compareTo(BigDecimal.ZERO) == 0) {
                                    flag = true;
                                    break;
                                } else if (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // An incomplete row cancels submit and shows the numbered amount tips followed by
                // the missing file message under the next number: two tips give 1、 and 2、 lines
                // and then 3、 before that message.
                if (flag) {
                    beforeDoOperationEventArgs.setCancel(true);
                    List<String> confirmTips = checkPurEntryData();
                    StringBuilder s = new StringBuilder();
                    int i = 0;
                    if (confirmTips != null && confirmTips.size() > 0) {
                        for (String confirmTip : confirmTips) {
                            String value = (++i) + "、" + confirmTip + "\r\n";
                            s.append(value);
                        }
                    }
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                    if (isratebidding) {
                        if (!s.toString().isEmpty()) {
                            String value = (++i) + "、";
                            s.append(value);
                        }
                        s.append(ResManager.loadKDString("存在未上传标书或“费率”为0的分录。",
                                "BidDecisionEditUI_58", "scm-bid-formplugin"));
                        this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                confirmCallBacks);
                    } else {
                        if (!s.toString().isEmpty()) {
                            String value = (++i) + "、";
                            s.append(value);
                        }
                        s.append(ResManager.loadKDString("存在未上传标书或“最终价（含税价）”为0的分录。",
                                "BidDecisionEditUI_59", "scm-bid-formplugin"));
                        this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                confirmCallBacks);
                    }

                } else {
                    // With no incomplete rows submit is stopped only when the amount check
                    // produced tips; a single tip is shown without a number.
                    List<String> confirmTips = checkPurEntryData();
                    if (confirmTips != null && confirmTips.size() > 0) {
                        String[] tips = confirmTips.toArray(new String[]{});
                        StringBuilder s = new StringBuilder();
                        beforeDoOperationEventArgs.setCancel(true);
                        if (confirmTips.size() == 1) {
                            String value = tips[0] + "\r\n";
                            s.append(value);
                        } else {
                            int i = 0;
                            for (String confirmTip : confirmTips) {
                                String value = (++i) + "、" + confirmTip + "\r\n";
                                s.append(value);
                            }
                        }
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }
            operate.getOption().setVariableValue("afterconfirm", "true");
        } else if (StringUtils.equals(operateKey, "unsubmit")) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                DynamicObjectCollection supplierCollection = bidSectionCollection.get(i)
                        .getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        }
    }

    
    /**
     * Returns the messages for recommended suppliers whose final price, alone or summed per
     * section, exceeds the section's control total or final audit total; totals of zero or less
     * are not checked. A control total of 1000 with recommended prices 600 and 500 passes each
     * supplier but the sum 1100 adds a section message. Multi-section projects get messages naming
     * the section and also compare header base price and control amount against the amount.
     */
    protected List<String> checkPurEntryData() {
        List<String>list=new ArrayList<>(16);
        //	校验推荐供应商的最终价总额不能超出该标段的标底价
        DynamicObject dataEntity=this.getModel().getDataEntity(true);
        //当前各个标段采购控制总额、标底价总额，键为标段名称加"totalControl"或"totalFinal"
        Map<String, BigDecimal> totalSectionBotAmountMap = getSectionTotalBotAmountMap();
        //项目是否开启多标段
        Boolean enableMultiSection=dataEntity.getDynamicObject("bidproject").getBoolean("enablemultisection");
        DynamicObjectCollection bidSectionCol=dataEntity.getDynamicObjectCollection("bidsection");
        Map<String,BigDecimal> sectionAmountMap = new HashMap<>();
        //校验采购控制金额、供应商最终价(含税单价)
        for(DynamicObject bidSection:bidSectionCol){
            //供应商最终价总额(含税价)
            BigDecimal sectionTotalFinalPrice=BigDecimal.ZERO;
            //标段名称
            String sectionName= bidSection.getString("sectionname");
            String totalControlKey=String.format("%s%s",sectionName,"totalControl");
            String totalFinalKey=String.format("%s%s",sectionName,"totalFinal");
            //采购控制总金
            BigDecimal botTotalControlAmount=totalSectionBotAmountMap.get(totalControlKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalControlKey);
            //标底最终总金额
            BigDecimal botTotalFinalAuAmount=totalSectionBotAmountMap.get(totalFinalKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalFinalKey);
            //标段下所有供应商
            DynamicObjectCollection supplierEntryCol=bidSection.getDynamicObjectCollection("supplierentry");
            for(DynamicObject supplierEntry:supplierEntryCol){
                //是否推荐
                boolean isrecommended=supplierEntry.getBoolean("isrecommended");
                //推荐
                if(isrecommended){
                    //最终价
                    BigDecimal finalPrice=supplierEntry.getBigDecimal("finalprice");
                    //供应商
                    DynamicObject supplier=supplierEntry.getDynamicObject("supplier");
                    //最终价大于采购控制金额
                    if(botTotalControlAmount.compareTo(BigDecimal.ZERO)>0 && botTotalControlAmount.compareTo(finalPrice)<0){
                        if(enableMultiSection){
                            list.add(String.format(ResManager.loadKDString("“%1$s”下供应商“%2$s”最终价（含税价）大于标段采购控制金额。","BidDecisionEditUI_60",
                                    "scm-bid-formplugin",new Object[0]),sectionName,supplier.getString("name")));
                        }else {
                            list.add(String.format(ResManager.loadKDString("供应商“%1$s”最终价（含税价）大于标段采购控制金额。","BidDecisionEditUI_61",
                                    "scm-bid-formplugin",new Object[0]),supplier.getString("name")));
                        }
                    }
                    //最终价大于标段标底最终金额金额
                    if(botTotalFinalAuAmount.compareTo(BigDecimal.ZERO)>0 && botTotalFinalAuAmount.compareTo(finalPrice)<0){
                        if(enableMultiSection){
                            list.add(String.format(ResManager.loadKDString("“%1$s”下供应商“%2$s”最终价（含税价）大于该标段标底金额。","BidDecisionEditUI_62",
                                    "scm-bid-formplugin",new Object[0]),sectionName,supplier.getString("name")));
                        }else {
                            list.add(String.format(ResManager.loadKDString("供应商“%1$s”最终价（含税价）大于标段标底金额。","BidDecisionEditUI_63",
                                    "scm-bid-formplugin",new Object[0]),supplier.getString("name")));
                        }
                    }
                    //最终价含税价和
                    sectionTotalFinalPrice=sectionTotalFinalPrice.add(supplierEntry.getBigDecimal("finalprice"));
                }
            }
            // Sections are keyed by name, so two sections sharing a name keep only the later sum;
            // this map is a HashMap, so messages from the second pass do not follow section order.
            sectionAmountMap.put(sectionName,sectionTotalFinalPrice);
        }
        if(!sectionAmountMap.isEmpty()){
            for(Map.Entry<String,BigDecimal> sectionMap:sectionAmountMap.entrySet()){
                //供应商最终价总额(含税价)
                BigDecimal sectionTotalFinalPrice=sectionMap.getValue();
                //标段名称
                String sectionName=sectionMap.getKey();
                String totalControlKey=String.format("%s%s",sectionName,"totalControl");
                String totalFinalKey=String.format("%s%s",sectionName,"totalFinal");
                //采购控制总金
                BigDecimal botTotalControlAmount=totalSectionBotAmountMap.get(totalControlKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalControlKey);
                //标底最终总金额
                BigDecimal botTotalFinalAuAmount=totalSectionBotAmountMap.get(totalFinalKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalFinalKey);

                //最终价含税价和大于采购控制总金额
                if(botTotalControlAmount.compareTo(BigDecimal.ZERO)>0 && botTotalControlAmount.compareTo(sectionTotalFinalPrice)<0){
                    if(enableMultiSection){
                        list.add(String.format(ResManager.loadKDString("“%1$s”中标金额大于该标段采购控制金额。","BidDecisionEditUI_64",
                                "scm-bid-formplugin",new Object[0]),sectionName));
                    }else {
                        list.add(String.format(ResManager.loadKDString("定标总金额大于采购控制总金额。","BidDecisionEditUI_65",
                                "scm-bid-formplugin",new Object[0])));
                    }
                }
                //最终价含税价和大于标底最终总金额
                if(botTotalFinalAuAmount.compareTo(BigDecimal.ZERO)>0 && botTotalFinalAuAmount.compareTo(sectionTotalFinalPrice)<0){
                    if(enableMultiSection){
                        list.add(String.format(ResManager.loadKDString("“%1$s”中标金额大于该标段标底最终金额。","BidDecisionEditUI_66",
                                "scm-bid-formplugin",new Object[0]),sectionName));
                    }else {
                        list.add(String.format(ResManager.loadKDString("定标金额大于标底最终金额。","BidDecisionEditUI_67",
                                "scm-bid-formplugin",new Object[0])));
                    }
                }
            }

        }
        // Header totals are compared only for multi-section projects: the amount must not exceed a
        // positive base price or a positive control amount.
        if(enableMultiSection){
            //采购控制总金(不含税)
            BigDecimal excTaxControlAmount=dataEntity.getBigDecimal("controlamount");
            //标底价总金额(不含税)
            BigDecimal basePrice=dataEntity.getBigDecimal("baseprice");
            //定标总金额(不含税)
            BigDecimal excTaxAmount=dataEntity.getBigDecimal("amount");
            if(basePrice.compareTo(BigDecimal.ZERO)>0 && basePrice.compareTo(excTaxAmount)<0){
                list.add(ResManager.loadKDString("定标总金额大于标底总金额。","BidDecisionEditUI_68",
                        "scm-bid-formplugin",new Object[0]));
            }
            if(excTaxControlAmount.compareTo(BigDecimal.ZERO)>0 && excTaxControlAmount.compareTo(excTaxAmount)<0){
                list.add(ResManager.loadKDString("定标总金额大于采购控制总金额。","BidDecisionEditUI_65",
                        "scm-bid-formplugin",new Object[0]));
            }
        }
        return list;
    }
    
    
    /**
     * A Yes answer to the save or submit confirm starts the same operation again with the
     * afterconfirm option, which makes beforeDoOperation skip the checks that raised the confirm;
     * any other answer leaves the operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        }
        else if ("save".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("save", operateOption);
            }
        }
    }


	/**
	 * Runs after every operation: sets the score column property by status, opens the announcement
	 * flows, updates link texts and rescales rates after submit, audit and save, and reranks after
	 * deleting a supplier. It deletes decision announcements after a successful unaudit, applies
	 * the group parameter to the sending fields, refreshes list buttons, and refreshes the form
	 * after a successful save, unsubmit or unaudit.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);


		Lang lang = RequestContext.get().getLang();
		if (operateKey.equals("alldownfile") &&  args.getOperationResult().isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("下载全部附件成功","BidDecisionEditUI_55","scm-bid-formplugin", new Object[0]));
		}

		String billstatus = dataEntity.getString("billstatus");
		EntryGrid supplierEntryGrid = this.getControl("supplierentry");
		if(!StringUtils.equals("A", billstatus) && !StringUtils.equals("D", billstatus)){
			supplierEntryGrid.setColumnProperty("score", "l", 55);
		}else{
			supplierEntryGrid.setColumnProperty("score", "l", 0);
		}
		if (StringUtils.equals(operateKey, "releasedescacco")) {
			// 发布中标结果（定标）
			this.itemClickAnnouncementProMsg();

		} else if (StringUtils.equals(operateKey, "checkdescacco")) {
			// 查看定标结果公告
			this.itemClickCheckAnnouncement();
		} else if (StringUtils.equals(operateKey, "revokedescacco")) {
			// 撤回定标结果公告
			this.itemClickRevokeAnnouncement();
		}

		if(StringUtils.equals(formOperate.getOperateKey(), "submit")){
			billstatus = (String)this.getModel().getValue("billstatus");
			// After submit, a status outside A and D switches every supplier link to the view
			// label, since the detail form will open read-only from then on.
			if(!billstatus.equals("A") && !billstatus.equals("D")){
				DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
				for(int i = 0; i < bidSectionCollection.size(); i++){
					
					DynamicObjectCollection supplierCollection = bidSectionCollection.get(i).getDynamicObjectCollection("supplierentry");
					
					for (DynamicObject supplier:supplierCollection) {
						if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)){
							supplier.set("commentdetail", ResManager.loadKDString("查看","BidDecisionEditUI_1","scm-bid-formplugin", new Object[0]));
						}else{
							supplier.set("commentdetail", "View");
						}
					}
				}
				this.getView().updateView("supplierentry");
			}
			if(args.getOperationResult().isSuccess()){
				DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");

				if(bidSectionColl != null && bidSectionColl.size() > 0){
					for(int i = 0; i < bidSectionColl.size(); i++){
						DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
						DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
						DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
						if(supplierColl != null && supplierColl.size() > 0){
							for(int j = 0; j < supplierColl.size(); j++){
								// The same times-100 scaling of supplier and detail rates that
								// afterBindData applies, done after a successful submit.
								supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
							}
						}
						if(supplierFinalColl != null && supplierFinalColl.size() > 0){
							for(int j = 0; j < supplierFinalColl.size(); j++){
								supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
								supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
							}
						}
						if(supplierBackColl != null && supplierBackColl.size() > 0){
							for(int j = 0; j < supplierBackColl.size(); j++){
								supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
								supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
							}
						}

					}
				}

				this.getView().updateView("supplierentry");
				this.getView().updateView("supfinaldetail");
				this.getView().updateView("supbackdetail");
			}
		}
		if(StringUtils.equals(formOperate.getOperateKey(), "audit")){
			billstatus = (String)this.getModel().getValue("billstatus");
			// After audit, the notice and letter buttons follow status C; the enable parameter
			// further down sets them again.
			if(!StringUtils.equals(billstatus, "C")){
				this.getView().setVisible(Boolean.FALSE, new String[] {"winnotice", "thanksletter"});
			}else{
				this.getView().setVisible(Boolean.TRUE, new String[] {"winnotice", "thanksletter"});
			}
			if(args.getOperationResult().isSuccess()){
				DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");

				if(bidSectionColl != null && bidSectionColl.size() > 0){
					for(int i = 0; i < bidSectionColl.size(); i++){
						DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
						DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
						DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
						if(supplierColl != null && supplierColl.size() > 0){
							for(int j = 0; j < supplierColl.size(); j++){
								// The same times-100 scaling repeated after a successful audit.
								supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
							}
						}
						if(supplierFinalColl != null && supplierFinalColl.size() > 0){
							for(int j = 0; j < supplierFinalColl.size(); j++){
								supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
								supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
							}
						}
						if(supplierBackColl != null && supplierBackColl.size() > 0){
							for(int j = 0; j < supplierBackColl.size(); j++){
								supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
								supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
							}
						}

					}
				}

				this.getView().updateView("supplierentry");
				this.getView().updateView("supfinaldetail");
				this.getView().updateView("supbackdetail");
			}
		}else if (StringUtils.equals(formOperate.getOperateKey(), "deletesupplierentry")) {
			// Supplier deletion reranks only when the operation option ishasright is true,
			// choosing price or score ranking by the same two decide way ids.
			String value = formOperate.getOption().getVariableValue("ishasright");
			if (StringUtils.equals(value, "true")) {
				DynamicObject evaluatedecideway = getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
				evaluatedecideway.getString("name");
				Long typeId = evaluatedecideway.getLong("id");
				// 删除供应商后按定标方式重新排列供应商分录
				if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
					rangeSupplierEntry();
					
				} else {
					rangeSupplierEntryByScore();
				}
			}
		}else if(StringUtils.equals(formOperate.getOperateKey(), "unaudit")){
			if(args.getOperationResult().isSuccess()){
				//定标单反审核后要把定标结果公告删除
				Object pkValue = this.getModel().getDataEntity().getPkValue();
				// A successful unaudit removes the decision announcements of the project, which
				// beforeDoOperation required not to be released.
				Object pkid = annocumentService.getProjectPKId(pkValue);
				annocumentService.deleteAnnouncementByProId(pkid,"decision");
			}
		}
		String appId = this.getModel().getDataEntityType().getAppId();
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		if(!enable){
			this.getView().setVisible(Boolean.FALSE, new String[] {"issendwinnotice","issendthanksletter","winnotice", "thanksletter"});
		}else{
			this.getView().setVisible(Boolean.TRUE, new String[] {"issendwinnotice","issendthanksletter","winnotice", "thanksletter"});
		}
		if(StringUtils.equals(formOperate.getOperateKey(), "save")){
		    if(args.getOperationResult().isSuccess()){
		        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_decision");
		        DynamicObject bidDecision = getModel().getDataEntity(true);
		        // The modify time is read back from the cached stored bill so the model holds the
		        // timestamp the save wrote.
		        DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache(bidDecision.getPkValue(), type);
		        this.getModel().setValue("modifytime", temp.get("modifytime"));
	            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");

	            if(bidSectionColl != null && bidSectionColl.size() > 0){
	                for(int i = 0; i < bidSectionColl.size(); i++){
	                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
	                    DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
	                    DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
	                    if(supplierColl != null && supplierColl.size() > 0){
	                        for(int j = 0; j < supplierColl.size(); j++){
	                            // The same times-100 scaling repeated after a successful save,
	                            // before the form is refreshed.
	                            supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
	                            supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
	                            supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
	                            supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
	                        }
	                    }
	                    if(supplierFinalColl != null && supplierFinalColl.size() > 0){
	                        for(int j = 0; j < supplierFinalColl.size(); j++){
	                            supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
	                            supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
	                        }
	                    }
	                    if(supplierBackColl != null && supplierBackColl.size() > 0){
	                        for(int j = 0; j < supplierBackColl.size(); j++){
	                            supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
	                            supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
	                        }
	                    }
	                    
	                }
	            }
	            
	            this.getView().updateView("supplierentry");
	            this.getView().updateView("supfinaldetail");
	            this.getView().updateView("supbackdetail");
		    }
		    if(args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()){
		        this.getView().invokeOperation("refresh");
		    }
		}
		
		this.controlListBtnStatus();
		
		if(StringUtils.equals(formOperate.getOperateKey(), "unsubmit")||
				StringUtils.equals(formOperate.getOperateKey(), "unaudit")){
			if(args.getOperationResult().isSuccess()){
				this.getView().invokeOperation("refresh");
			}
		}
	}


	/**
	 * Hides the sign button, then shows it for strategy sourcing projects whose stored status is
	 * audited or partly signed; partly signed and signed bills also lose the audit and unaudit
	 * buttons.
	 */
	public void setSignBtnStatus(){
		this.getView().setVisible(Boolean.FALSE, new String[]{"sign"});
		DynamicObject decision = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), FormTypeConstants.getFormConstant("decision", this.getClass()),
				"id,billstatus");
		String value = decision.getString("billstatus");
		DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
		if(project!=null){
			String purModel = project.getString("purmodel");
			if(PurchaseModel.StrategySourcing.getVal().equals(purModel)) {
				if (BillStatusEnum.AUDITED.getVal().equals(value) ||	BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"sign"});
				}
			}
		}
		if(BillStatusEnum.PARTSIGNED.getVal().equals(value) || BillStatusEnum.SIGNED.getVal().equals(value)){
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit","bar_unaudit"});
		}
    }
    /**
     * 自定义事件赋值
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        //值没有改变则什么都不用做
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }

        String fieldKey = e.getProperty().getName();
        // 当评分改变后，重新计算排名
        if (StringUtils.equals("score", fieldKey)) {
            // 评标决定方式
            DynamicObject evaluatedecideway = this.getModel().getDataEntity(true)
                    .getDynamicObject("evaluatedecideway");
            evaluatedecideway.getString("name");
            Long typeId = evaluatedecideway.getLong("id");
            // 各类最低评标价法
            if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                rangeSupplierEntry();
            }
            // 综合评估法
            else {
                rangeSupplierEntryByScore();
            }
        }
        // 最终含增值税标价
        if (StringUtils.equals("finalvat", fieldKey)) {
            sumAmount();
        }
        // 是否推荐
        if (StringUtils.equals("isrecommended", fieldKey)) {
            if (newVal != null) {
                // The recommended flag is mirrored onto the final detail rows of the same supplier
                // before totals are summed.
                recommendedFieldChange((Boolean) newVal, cd.getRowIndex());
            }
            sumAmount();
            // 设置推荐单位
            DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            if (project == null) {
                return;
            }
            // 获取采购项目类型的是否允许推荐多个中标单位属性值
            String purTypeId = project.getString("purtype.id");
            DynamicObject purType = BusinessDataServiceHelper
                    .loadSingle(purTypeId, FormTypeConstants.getFormConstant("purtype", this.getClass()), "enablemultiunitwon");
            // A purchase type that allows several winners, or a strategy sourcing project, keeps
            // multiple recommendations; otherwise setting one row clears the others.
            Boolean enableMultiUnitWon = purType == null ? false : purType.getBoolean("enablemultiunitwon");
            String purModel = project.getString("purmodel");
            boolean isStrategy = PurchaseModel.StrategySourcing.getVal().equals(purModel);
            // 是否允许推荐多个中标单位为否，并且不是策略寻源才执行，否则不执行
            if (enableMultiUnitWon || isStrategy) {
                return;
            }
            int index = cd.getRowIndex();
            if (index == -1) {
                return;
            }
            setIsRecommendedStatus((Boolean) newVal, index);
        }
        // 评标决定方式
        if (StringUtils.equals("evaluatedecideway", fieldKey)) {
            setScoreByDecideWay();
            if (newVal != null) {
                // 评标决定方式
                ((DynamicObject) newVal).getString("name");
                Long typeId = ((DynamicObject) newVal).getLong("id");
                // 各类最低评标价法
                if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                    rangeSupplierEntry();
                }
                // 综合评估法
                else {
                    rangeSupplierEntryByScore();
                }
            }
        }
        if (StringUtils.equals("finalrate", fieldKey)) {
            // Ranking by final rate is skipped when isExistScore finds scores that should drive
            // the order instead.
            if(isExistScore()){
                return;
            }
            // 排名
            rangeSupplierEntryByFinalrate();
        }
        if (StringUtils.equals("finalprice", fieldKey) || StringUtils.equals("finaltaxrate", fieldKey)) {
            DynamicObject bidDecision = this.getModel().getDataEntity(true);
            EntryGrid sectionEntryGrid = (EntryGrid) this.getView().getControl("bidsection");
            AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
            // The focused supplier's id is remembered before any reranking, because ranking
            // rebuilds the rows in a new order; the row is found again by supplier id afterwards.
            int sectionEntryFocusRow = sectionEntryState.getFocusRow();
            EntryGrid supplierEntryGrid = (EntryGrid) this.getView().getControl("supplierentry");
            AbstractGrid.GridState supplierEntryState = supplierEntryGrid.getEntryState();
            int supplierEntryFocusRow = supplierEntryState.getFocusRow();
            DynamicObject sectionEntryRow = bidDecision.getDynamicObjectCollection("bidsection").get(sectionEntryFocusRow);
            String FocusRowid = null;
            if (supplierEntryFocusRow > -1) {
                DynamicObject supplierEntryRow = sectionEntryRow.getDynamicObjectCollection("supplierentry").get(supplierEntryFocusRow);
                DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                FocusRowid = supplier.getString("id");
            }
            if (StringUtils.equals("finalprice", fieldKey)) {

                //修改最终标价后，按评标决定方式重新排名
                DynamicObject evaluatedecideway = this.getModel().getDataEntity(true)
                        .getDynamicObject("evaluatedecideway");
                evaluatedecideway.getString("name");
                Long typeId = evaluatedecideway.getLong("id");
                // 各类最低评标价法
                if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                    rangeSupplierEntry();
                }
                // 综合评估法
                else {
                    rangeSupplierEntryByScore();
                }

            }
            DynamicObjectCollection supplierentry = getModel().getEntryEntity("supplierentry");
            DynamicObject supplierEntryRow = null;
            int onRow = -1;
            for (DynamicObject dynamicObject : supplierentry) {
                onRow++;
                if (FocusRowid != null && FocusRowid.equals(dynamicObject.getDynamicObject("supplier").getString("id"))) {
                    supplierEntryRow = dynamicObject;
                    break;
                }
            }

            if (onRow > -1 && supplierEntryRow != null) {
                BigDecimal finalprice = supplierEntryRow.getBigDecimal("finalprice");
                BigDecimal finaltaxrate = supplierEntryRow.getBigDecimal("finaltaxrate");
                // The rate is held in percent on the row, so it is divided by 100 first. Tax is
                // price × rate / (1 + rate) to two places with rounding mode 4, half up: price
                // 1130 at 13 gives 1130 × 0.13 / 1.13 = 130.00 tax and 1000.00 net.
                finaltaxrate = finaltaxrate.divide(new BigDecimal("100"));
                BigDecimal finaltax = BigDecimal.ZERO;
                BigDecimal finalnotTaxTenderPrice = BigDecimal.ZERO;
                if (finaltaxrate.compareTo(BigDecimal.ZERO) > 0 && finalprice.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal multiplyNumber = finalprice.multiply(finaltaxrate);
                    BigDecimal addNumbner = finaltaxrate.add(new BigDecimal(1));
                    finaltax = multiplyNumber.divide(addNumbner, 2, 4);
                    finalnotTaxTenderPrice = finalprice.subtract(finaltax);
                    this.getModel().setValue("finalvat", finaltax, onRow);
                    this.getModel().setValue("finalexceptvat", finalnotTaxTenderPrice, onRow);
                    this.getView().updateView("supplierentry");
                } else if (finalprice.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("finalvat", BigDecimal.ZERO, onRow);
                    this.getModel().setValue("finalexceptvat", BigDecimal.ZERO, onRow);
                    this.getView().updateView("supplierentry");
                } else if (finaltaxrate.compareTo(BigDecimal.ZERO) == 0) {
                    supplierEntryRow.set("finalvat", BigDecimal.ZERO);
                    supplierEntryRow.set("finalexceptvat", finalprice);
                    this.getView().updateView("supplierentry");
                }
            }
            sumAmount();
            return;
        }
        // Every bottom entry of every section gets its final audit amount set to its declared
        // amount, and the base price becomes the sum of declared amounts: entries of 200 and 300
        // give 500.
        if (StringUtils.equals(fieldKey, "declareamount")) {
            //申报金额合计
            BigDecimal basePrice = BigDecimal.ZERO;
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            // 开标结果
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bottomentry");
            entryEntityGrid.getSelectRows();
            // 标段
            DynamicObjectCollection bottomSectionColl = dataEntity.getDynamicObjectCollection("bottomsection");
            for (int i = 0; i < bottomSectionColl.size(); i++) {
                DynamicObject bidBottomSection = bottomSectionColl.get(i);
                DynamicObjectCollection openBottomEntryColl = bidBottomSection.getDynamicObjectCollection("bottomentry");
                for (int j = 0; j < openBottomEntryColl.size(); j++) {
                    DynamicObject openBottomEntry = openBottomEntryColl.get(j);
                    //最终审定金额=节点的申报金额
                    openBottomEntry.set("finalauditamount", openBottomEntry.getBigDecimal("declareamount"));
                    //重算申报金额合计
                    basePrice = basePrice.add(openBottomEntry.getBigDecimal("declareamount"));
                }
            }
            //重新计算后的基准价覆盖原基准价
            dataEntity.set("baseprice", basePrice);
            this.getView().updateView("baseprice");
            this.getView().updateView("bottomentry");
        }
    }

    /**
     * Copies the recommended flag from the changed supplier row onto every final-detail row of the
     * same section with the same supplier.
     */
    protected void recommendedFieldChange(boolean newVal, int changedRow) {
        // Without a supplier row there is no row to read the supplier from, so nothing is
        // synced.
        if (changedRow < 0) {
            return;
        }
        // The section is the focused row of the section grid, or the first row when no row has
        // focus.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        EntryGrid bidsectionEntry = (EntryGrid) this.getView().getControl("bidsection");
        int sectionfocusRow = bidsectionEntry.getEntryState().getFocusRow();
        if (sectionfocusRow < 0) {
            sectionfocusRow = 0;
        }
        DynamicObject bidsection = dataEntity.getDynamicObjectCollection("bidsection").get(sectionfocusRow);

        DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");

        DynamicObject entry = supplierentry.get(changedRow);

        //单位id
        long supplier = (long) entry.getDynamicObject("supplier").getPkValue();

        DynamicObjectCollection supfinaldetail = bidsection.getDynamicObjectCollection("supfinaldetail");
        supfinaldetail.forEach(supEntry -> {
            DynamicObject lpursupplier = supEntry.getDynamicObject("lpursupplier");
            if (lpursupplier == null) {
                return;
            }
            //同一个单位
            if (supplier == (long) lpursupplier.getPkValue()) {
                supEntry.set("recommendedflag", newVal);
            }
        });
        getView().updateView("supfinaldetail");
    }

    /**
     * 统计金额
     */
    private void sumAmount() {
        // 金额合计
        BigDecimal amt = BigDecimal.ZERO;
        // 不含税金额合计
        BigDecimal amtExceptVat = BigDecimal.ZERO;

        DynamicObjectCollection bidSection = getModel().getEntryEntity("bidsection");
        for (int i = 0; i < bidSection.size(); i++) {
            DynamicObjectCollection supplierEntry = bidSection.get(i).getDynamicObjectCollection("supplierentry");
            if (supplierEntry != null && supplierEntry.size() > 0) {
                for (int j = 0; j < supplierEntry.size(); j++) {
                    if (supplierEntry.get(j).getBoolean("isrecommended")) {
                        BigDecimal fp = supplierEntry.get(j).getBigDecimal("finalprice");
                        if (fp != null) {
                            amt = amt.add(fp);
                        }
                        BigDecimal fev = supplierEntry.get(j).getBigDecimal("finalexceptvat");
                        if (fev != null) {
                            amtExceptVat = amtExceptVat.add(fev);
                        }
                    }
                }
            }
        }
        this.getModel().setValue("amount", amt);
        this.getModel().setValue("exctaxamount", amtExceptVat);
    }

    /**
     * 设置是否推荐状态
     */
    private void setIsRecommendedStatus(boolean newVal, int index) {
        if (newVal) {
            int size = getModel().getEntryEntity("supplierentry").size();
            for (int i = 0; i < size; i++) {
                if (i != index) {
                    getModel().setValue("isrecommended", false, i);
                }
            }
            // 刷新供应商分录
            this.getView().updateView("supplierentry");
            if (needFlagNewSupplier()) {
                updateBackCroundColour();
            }
        }
    }

    /**
     * 排名
     */
    public void rangeSupplierEntry() {
        // 获取供应商集合
        DynamicObjectCollection ses = getModel().getEntryEntity("supplierentry");
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());

        // 根据最终标价升序排序，标价相同按供应商id排序
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // 比较最终标价
                BigDecimal aver3 = o1.getBigDecimal("finalprice");
                BigDecimal aver4 = o2.getBigDecimal("finalprice");
                // 比较供应商id
                if(aver3.compareTo(aver4) == 0){
                    DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                    DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                    String id1 = supplier1.getString("id");
                    String id2 = supplier2.getString("id");
                    return id1.compareTo(id2) > 0 ? 1 : -1;
                }
                return aver3.compareTo(aver4) > 0 ? 1 : -1;
            }
        });


        // 存放中转排名
        Map<String, Integer> sortMap = new HashMap<String, Integer>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
            StringBuilder builder = new StringBuilder();
            DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
            builder.append(se.getString("finalprice")).append(id1);
            // 判断map中是否存在排名，如果存在则不重新赋值排名
            if (!sortMap.containsKey(builder.toString())) {
                // 定义临时 存放当前排名
                sortMap.put(builder.toString(), i + 1);
            }
        }

        for (int i = 0; i < ses.size(); i++) {
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("finalprice") + id1;
            Integer temp = sortMap.get(key);
            if (temp != null) {
                getModel().setValue("range", temp, i);
            }
        }

        //根据当前动态对象的range进行重新排序
        scoreList = getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // 比较Int
                int aver1 = o1.getInt("range");
                int aver2 = o2.getInt("range");
                return (aver1 - aver2) > 0 ? 1 : -1;
            }
        });

        //清空ses
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject entry = ses.addNew();
            copy(scoreList.get(i), entry, i);
        }

        for (int i = 0; i < ses.size(); i++) {
            getModel().setValue("range", 0, i);
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("finalprice") + id1;
            Integer integer = sortMap.get(key);
            if (integer != null) {
                getModel().setValue("range", integer, i);
            }
        }

        this.getView().updateView("supplierentry");
    }

    /**
     * 是否存在非零评分
     */
    public boolean isExistScore() {
        DynamicObject decide = (DynamicObject) getModel().getValue("evaluatedecideway");
        if (decide != null) {
            Long decideId = decide.getLong("id");
            if (decideId.longValue() != getDecideWayToWhetherHideScore().longValue()) {
                return false;
            }
        }
        DynamicObjectCollection ses = getModel().getEntryEntity("supplierentry");
        for (DynamicObject se : ses) {
            BigDecimal score = se.getBigDecimal("score");
            if (score != null && score.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按评分排名
     */
    public void rangeSupplierEntryByScore() {
        // 获取供应商集合
        DynamicObjectCollection ses = getModel().getEntryEntity("supplierentry");
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());

        // 根据评分进行降序排序 大的在前，小的在后方
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                BigDecimal aver1 = o1.getBigDecimal("score");
                BigDecimal aver2 = o2.getBigDecimal("score");
                return aver1.compareTo(aver2) < 0 ? 1 : -1;
            }
        });

        // 评分相同时，按最终标价升序，标价相同按供应商id排序
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                BigDecimal aver1 = o1.getBigDecimal("score");
                BigDecimal aver2 = o2.getBigDecimal("score");
                if (aver1.compareTo(aver2) == 0) {
                    BigDecimal aver3 = o1.getBigDecimal("finalprice");
                    BigDecimal aver4 = o2.getBigDecimal("finalprice");
                    if (aver3.compareTo(aver4) == 0) {
                        DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                        DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                        String id1 = supplier1.getString("id");
                        String id2 = supplier2.getString("id");
                        return id1.compareTo(id2) > 0 ? 1 : -1;
                    }
                    return aver3.compareTo(aver4) > 0 ? 1 : -1;
                }
                return 0;
            }
        });

        // 存放中转排名
        Map<String, Integer> sortMap = new HashMap<String, Integer>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
            StringBuilder builder = new StringBuilder();
            DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
            builder.append(se.getString("score")).append(se.getString("finalprice")).append(id1);
            // 判断map中是否存在排名，如果存在则不重新赋值排名
            if (!sortMap.containsKey(builder.toString())) {
                sortMap.put(builder.toString(), i + 1);
            }
        }

        for (int i = 0; i < ses.size(); i++) {
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("score") + entry.getString("finalprice") + id1;
            Integer temp = sortMap.get(key);
            if (temp != null) {
                getModel().setValue("range", temp, i);
            }
        }

        //根据当前动态对象的range进行重新排序
        scoreList = getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                int aver1 = o1.getInt("range");
                int aver2 = o2.getInt("range");
                return (aver1 - aver2) > 0 ? 1 : -1;
            }
        });

        //清空ses
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject entry = ses.addNew();
            copy(scoreList.get(i), entry, i);
        }

        for (int i = 0; i < ses.size(); i++) {
            getModel().setValue("range", 0, i);
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("score") + entry.getString("finalprice") + id1;
            Integer integer = sortMap.get(key);
            if (integer != null) {
                getModel().setValue("range", integer, i);
            }
        }

        this.getView().updateView("supplierentry");
    }

    /**
     * 复制明细数据数据
     */
    protected void copy(final DynamicObject item, final DynamicObject entry, int i) {
        entry.set("seq", i + 1);
        entry.set("id", item.get("id"));
        entry.set("supplier", item.get("supplier"));
        entry.set("score", item.get("score"));
        entry.set("range", item.get("range"));
        entry.set("winorder", item.get("winorder"));
        entry.set("isrecommended", item.get("isrecommended"));
        entry.set("finalprice", item.get("finalprice"));
        entry.set("finaltaxrate", item.get("finaltaxrate"));
        entry.set("finalvat", item.get("finalvat"));
        entry.set("finalexceptvat", item.get("finalexceptvat"));
        entry.set("tenderprice", item.get("tenderprice"));
        entry.set("tendertaxrate", item.get("tendertaxrate"));
        entry.set("tendervat", item.get("tendervat"));
        entry.set("tenderexceptvat", item.get("tenderexceptvat"));
        entry.set("finalrate", item.get("finalrate"));
        entry.set("rate", item.get("rate"));
        entry.set("isnew", item.get("isnew"));
        entry.set("supplierstatistic", item.get("supplierstatistic"));
        DynamicObjectCollection techfile_new = item.getDynamicObjectCollection("techfile_new");
        DynamicObjectCollection commfile_new = item.getDynamicObjectCollection("commfile_new");
        DynamicObjectCollection techfile_new_entry = entry.getDynamicObjectCollection("techfile_new");
        DynamicObjectCollection commfile_new_entry = entry.getDynamicObjectCollection("commfile_new");
        techfile_new.forEach(attachment -> {
            DynamicObject dynamicObject = techfile_new_entry.addNew();
            dynamicObject.set("fbasedataid", attachment.get("fbasedataid"));
        });
        commfile_new.forEach(attachment -> {
            DynamicObject dynamicObject = commfile_new_entry.addNew();
            dynamicObject.set("fbasedataid", attachment.get("fbasedataid"));
        });
        entry.set("commentdetail", item.get("commentdetail"));
        entry.set("comment", item.get("comment"));
        entry.set("techrounds", item.get("techrounds"));
        entry.set("bussrounds", item.get("bussrounds"));
    }


    /**
     * 定标给标段中的供应商排名
     */
    public void rangeSupplierEntryByFinalrate() {
        DynamicObjectCollection ses = getModel().getEntryEntity("supplierentry");

        List<Double> scoreSet = ses.stream().map(se -> se.getBigDecimal("finalrate")).map(BigDecimal::doubleValue)
            .distinct().sorted((p1, p2) -> p2.compareTo(p1)).collect(Collectors.toList());
        int size = ses.size();
        Collections.reverse(scoreSet);
        for (int i = 0; i < size; i++) {
            BigDecimal p = getModel().getEntryRowEntity("supplierentry", i).getBigDecimal("finalrate");
            if (p == null) {
                p = BigDecimal.ZERO;
            }
            int index = scoreSet.indexOf(p.doubleValue());
            if (index != -1) {
                getModel().setValue("range", Integer.valueOf(index + 1), i);
            } else {
                getModel().setValue("range", Integer.valueOf(scoreSet.size() + 1), i);
            }
        }
    }

    /**
     * 设置单据状态及控制显示
     */
    private void setBillStatus() {
        IDataEntityProperty property = getModel().getProperty("billstatus");
        getView().setVisible(Boolean.valueOf(false), new String[] {"sign"});
        if (property != null) {
            // 查看页面
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                String value = (String)this.getModel().getValue("billstatus");
                // 暂存和待开标时，为编辑态
                if (BillStatusEnum.SAVE.getVal().equals(value) || BillStatusEnum.DISBEGIN.getVal().equals(value)) {
                    boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                } else if (BillStatusEnum.SUBMIT.getVal().equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if (BillStatusEnum.AUDITING.getVal().equals(value)
                    || BillStatusEnum.AUDITED.getVal().equals(value)
                    || BillStatusEnum.SIGNED.getVal().equals(value)
                    || BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                    if (!BillStatusEnum.SIGNED.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"sign"});
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"signstatus"});
                    }
                    if (BillStatusEnum.SIGNED.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_audit", "bar_unaudit"});
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"signstatus"});// 会签状态
                    } else if (BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_audit", "bar_unaudit"});
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"signstatus"});// 会签状态
                    }
                    if (BillStatusEnum.AUDITING.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(false),
                            new String[] {"bar_unaudit", "sign", "bar_audit"});
                    }
                } else if (BillStatusEnum.INVALID.getVal().equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
                    this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_audit", "bar_unaudit"});
                }
            }
        }

    }

    /**
     * Marks the model unchanged so closing raises no unsaved-changes prompt for a new bill whose
     * page cache flag isChanged is 0, for the signed, audited, submitted and auditing statuses,
     * and for statuses A, B and C.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 修改记录改变
        super.beforeClosed(e);
        Object id = getModel().getValue("id");
        if (String.valueOf(id).equals("0")) {
            String changeFlag = getPageCache().get("isChanged");
            if (changeFlag != null && changeFlag.equals("0")) {
                getModel().setDataChanged(false);
            }
        }
        String billStatus = (String)getModel().getValue("billstatus");
        if (BillStatusEnum.PARTSIGNED.getVal().equals(billStatus)
            || BillStatusEnum.SIGNED.getVal().equals(billStatus)
            || BillStatusEnum.AUDITED.getVal().equals(billStatus)
            || BillStatusEnum.SUBMIT.getVal().equals(billStatus)
            || BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
            getModel().setDataChanged(false);
        }
        if ("A".equals(billStatus) || "B".equals(billStatus) || "C".equals(billStatus)) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 删除及定标公告按钮控制
     */
    private void controlListBtnStatus() {
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        String billStatus = src.getString("billstatus");
        IFormView view = getView();
        if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            view.setVisible(Boolean.valueOf(true), new String[] {"bar_del"});
        } else {
            view.setVisible(Boolean.valueOf(false), new String[] {"bar_del"});
        }
        // 单据状态是定标时才可以发布、撤销中标/定标公告
        if (BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
            // 参数未启用时隐藏发布定标公告按钮
            if (!enable) {
                view.setVisible(Boolean.valueOf(false), new String[] {"releasedescacco"});
            } else {
                Object pkid = annocumentService.getProjectPKId(id);
                DynamicObject project =
                    BusinessDataServiceHelper.loadSingle(pkid, FormTypeConstants.getFormConstant("project", this.getClass()));
                // 设置发布/撤销定标公告按钮的可见性
                if (BidModeHelper.isPublicBidding(project)) {
                    view.setVisible(Boolean.valueOf(true), new String[] {"releasedescacco"});
                    // 设置撤销定标公告按钮的可用性
                    Long projectId = (Long)src.getLong("bidproject.id");
                    QFilter bidProjectQFilter = new QFilter("bidproject", "=", projectId.toString());// 项目
                    QFilter annotypeQFilter = new QFilter("annotype", "=", "decision");// 定标公告
                    QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.RELEASED.getVal());// 已发布
                    Boolean canRevokedescacco = QueryServiceHelper.exists("bid_announcement",
                        new QFilter[] {bidProjectQFilter, annotypeQFilter, billstatusFilter});
                    if (canRevokedescacco) {
                        view.setEnable(Boolean.valueOf(true), new String[] {"revokedescacco"});
                    } else {
                        view.setEnable(Boolean.valueOf(false), new String[] {"revokedescacco"});
                    }
                } else {
                    view.setVisible(Boolean.valueOf(false), new String[] {"releasedescacco"});
                }
            }
        } else {
            view.setVisible(Boolean.valueOf(false), new String[] {"releasedescacco"});
        }
    }

    /**
     * 下拉点击发布定标公告事件
     */
    private void itemClickAnnouncementProMsg() {
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();// 本表id
        DynamicObject org = src.getDynamicObject("org");
        Long mainOrgId = (Long)org.getPkValue();// 组织

        Object pkid = annocumentService.getProjectPKId(id);// 项目id

        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List)pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                DynamicObject[] announcements = BusinessDataServiceHelper.load(
                    FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()), "section",
                    new QFilter[] {new QFilter("bidproject", "=", pkid.toString())});
                Set<String> isExitSectionSet =
                    Arrays.stream(announcements).map(item -> item.getString("section")).collect(Collectors.toSet());
                // The count is taken before sections with announcements are removed, so a
                // multi-section bill with only one section left still goes through the chooser.
                int sectionSum = sectionList.size();
                // 去掉已存在公告的标段
                for (Iterator<Map<String, Object>> iterator = sectionList.iterator(); iterator.hasNext();) {
                    Map<String, Object> section = iterator.next();
                    if (isExitSectionSet.contains(section.get("sectionPkid").toString())) {
                        iterator.remove();
                    }
                }
                if (sectionList.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该招标项不存在未发布中标公告的标段，不允许发布。",
                        "BidDecisionEditUI_44", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                if (sectionSum == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(
                        FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    annocumentService.getBillStatus(pkid, "decision");
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCaption(ResManager.loadKDString("中标公告", "BidDecisionEditUI_3",
                        "scm-bid-formplugin", new Object[0]));
                    showParameter.setHasRight(true);
                    this.getView().showForm(showParameter);
                } else {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection", this.getClass()));
                    // 打开方式
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    // 传参
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("operType", "opendecianno");
                    showParameter.setCloseCallBack(
                        new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection", this.getClass())));
                    showParameter.setHasRight(true);
                    this.getView().showForm(showParameter);

                }

            }
        }
    }

    /**
     * 下拉点击查看定标公告事件
     */
    private void itemClickCheckAnnouncement() {
        DynamicObject src = getModel().getDataEntity();

        Object id = src.getPkValue();// 本表id

        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
            // 打开方式
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("parentType", "decision");
            showParameter.setCustomParam("projectPkid", pidAndSecColMap.get("projectPkid"));
            // 显示界面。
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 下拉点击撤销定标公告事件
     */
    private void itemClickRevokeAnnouncement() {
        DynamicObject src = getModel().getDataEntity();

        Object id = src.getPkValue();// 本表id
        DynamicObject org = src.getDynamicObject("org");
        Long mainOrgId = (Long)org.getPkValue();// 组织
        Object pkid = annocumentService.getProjectPKId(id);// 项目id

        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List)pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                if (sectionList.size() == 1) {
                    String billStatus = annocumentService.getBillStatus(pkid, "decision");
                    if (billStatus != null) {
                        if (billStatus.equals(BillStatusEnum.SAVE.getVal())) {
                            this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
                                "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[0]));
                        }
                        if (billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                            annocumentService.changeAnnoStatusToA(pkid, "decision");// 把公告中的状态改成撤销发布
                            this.getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。",
                                "BidDecisionEditUI_6", "scm-bid-formplugin", new Object[0]));
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
                            "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[0]));
                    }
                } else {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection", this.getClass()));
                    // 打开方式
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    // 传参
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("operType", "revokedescanno");
                    showParameter.setCloseCallBack(
                        new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection", this.getClass())));
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 需隐藏评分的定标方式ID
     */
    public Long getDecideWayToWhetherHideScore() {
        return 493255064807351296L;
    }
}
