package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.PreOpenFormEventArgs;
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
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener{
    private IBidDecisionService service = new BidDecisionServiceImpl();
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
    private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();
    private IBidProjectService projectService = new BidProjectServiceImpl();
    private static final String KEY_ATTACHMENT = "attachment";
	private static final String BILL_STATUS = "billstatus";
	private static final String BTN_VIEWBIDEVALUATION = "viewbidevaluationbtn";
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";


	@Override
    public void registerListener(EventObject eventObject) {
	  super.registerListener(eventObject);

      EntryGrid entryGrid4Supplier = this.getControl("supplierentry");

      if(entryGrid4Supplier == null){
          return;
      }
	  // The cell-click listener is registered only when the supplier entry grid exists on the
	  // form.
	  entryGrid4Supplier.addCellClickListener(this);

    }

    @Override
    public String getBillId() {
        return FormTypeConstants.getFormConstant("decision", this.getClass());
    }

    @Override
    protected boolean needHandleSupplier(){
        return true;
    }

	@Override
	public void preOpenForm(PreOpenFormEventArgs e){
		super.preOpenForm(e);

		FormShowParameter formShowParameter = e.getFormShowParameter();
		OperationStatus operationStatus = formShowParameter.getStatus();
		if (OperationStatus.EDIT.equals(operationStatus) || OperationStatus.ADDNEW.equals(operationStatus)){
			// The cast assumes every show parameter reaching this form is a BillShowParameter; a
			// new bill with no pk yet returns early and keeps its requested status.
			Object id = ((BillShowParameter) formShowParameter).getPkId();
			if (id == null){
				return;
			}

			// The pk is parsed as a long from its string form; a non-numeric pk would throw here
			// rather than fall through.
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

    @Override
    protected boolean needFlagNewSupplier(){
        Boolean needflagnewsupplier = (Boolean) this.getModel().getValue("needflagnewsupplier");

        // An unset flag counts as false.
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

	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		String purDetailText = ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]);
		// 查询项目对应的开标单
		DynamicObject project = (DynamicObject) this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject");

		QFilter qFilter = null;
		DynamicObject bidOpen = null;
		if (project != null) {
			qFilter = new QFilter("bidproject.id", "=", project.getPkValue());
			QFilter statusFilter = new QFilter(BILL_STATUS, "!=", BillStatusEnum.INVALIDXX.getVal());
			// Any open-bid bill for the project that is not INVALIDXX counts, and when several
			// exist only the first one returned is used.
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
        // Only bills in status A or D keep the default score column width; every other status
        // widens it to 55.
        if(!StringUtils.equals("A", status) && !StringUtils.equals("D", status)){
            EntryGrid aptitudeEntryGrid = this.getControl("supplierentry");
            aptitudeEntryGrid.setColumnProperty("score", "l", 55);
        }
        // The base price is always read-only on this form.
        getView().setEnable(false, new String[]{"baseprice"});
		
		DynamicObjectCollection deSectionColl = bidDecision.getDynamicObjectCollection("bidsection");
		if(deSectionColl != null && deSectionColl.size() > 0){
			for (DynamicObject section : deSectionColl) {
				DynamicObjectCollection suppliery = section.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplier : suppliery) {
					 supplier.set("commentdetail",purDetailText); 

					 // Every supplier row is first labelled "edit", then relabelled "view" when
					 // the bill is not in status A or D. Once switched, purDetailText stays "view"
					 // for all later rows and for the copy step below.
					 if(status.equals(OperationStatus.VIEW.getValue() + "") || !("A".equals(status) || "D".equals(status))){
						 purDetailText = ResManager.loadKDString("查看", "BidDecisionEditUI_1", "scm-bid-formplugin", new Object[0]);
						 supplier.set("commentdetail",purDetailText);
					 }
				}
			}
		}

		// An open-bid record for the project takes priority: purchase details are then copied from
		// its supplierdetail rows; otherwise they are built from the tender project entries.
		if (bidOpen != null && !CollectionUtils.isEmpty(deSectionColl)) {
			bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getString("id"),
					FormTypeConstants.getFormConstant("bidopen", this.getClass()));

			MainEntityType bidDecisionType = EntityMetadataCache.getDataEntityType(
					FormTypeConstants.getFormConstant("decision", this.getClass()));
			EntityType supbackdetailType = (EntityType) bidDecisionType.getAllEntities().get("supbackdetail");
			EntityType supfinaldetailType = (EntityType) bidDecisionType.getAllEntities().get("supfinaldetail");

			DynamicObjectCollection opSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
			// Only the first decision section's supbackdetail is checked, so if that section
			// already has purchase details, no section is regenerated, even ones that are still
			// empty.
			DynamicObjectCollection tempPurDetails = opSectionColl == null ? null
					: ((DynamicObject) deSectionColl.get(0)).getDynamicObjectCollection("supbackdetail");

			// 采购明细为空时才生成
			if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject deSection : deSectionColl) {
					String deSectionName = deSection.getString("sectionname");

					//设置供应商分录的报价详情文本
					DynamicObjectCollection desupplierEntrys =  deSection.getDynamicObjectCollection("supplierentry");

					for (DynamicObject desupplierEntry : desupplierEntrys) {
						desupplierEntry.set("commentdetail",purDetailText);
					}

					// Fresh collections are built and assigned afterwards, so regenerating
					// replaces a section's details instead of appending to them.
					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType, deSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType, deSection);
					for (DynamicObject opSection : opSectionColl) {
						// Open-bid sections are matched to decision sections by section name only;
						// a decision section with no same-named open-bid section ends up with
						// empty detail collections.
						if (StringUtils.equals(deSectionName, opSection.getString("sectionname"))) {
							DynamicObjectCollection opPurDetails = opSection.getDynamicObjectCollection("supplierdetail");
							for (DynamicObject opPurDetail : opPurDetails) {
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
								// Final-detail fields use an "l" prefix; getKey relies on this
								// naming when it reads supfinaldetail rows.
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
					deSection.set("supbackdetail", newBackDetails);
					deSection.set("supfinaldetail", newFinalDetails);
				}
			}
			this.setTotalFinalAuditAmount();
		}else{//获取招标立项数据
			//获取到招标立项分录 
			 Object bidProjectId =  this.getModel().getDataEntity().getDynamicObject("bidproject").getPkValue();
			 DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
						FormTypeConstants.getFormConstant("project", this.getClass()));
			 
			 MainEntityType bidDecisionType = EntityMetadataCache
						.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass()));
			 EntityType supbackdetailType = (EntityType)bidDecisionType.getAllEntities().get("supbackdetail");
			 EntityType supfinaldetailType = (EntityType)bidDecisionType.getAllEntities().get("supfinaldetail");
				
				
			 DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");// 获取标段
			 DynamicObjectCollection tempPurDetails = ((DynamicObject) deSectionColl.get(0)).getDynamicObjectCollection("supbackdetail");
			// 采购明细为空时才生成
				if (tempPurDetails == null || tempPurDetails.size() == 0) {
				for (DynamicObject decisionSection : deSectionColl) {

					DynamicObjectCollection newBackDetails = new DynamicObjectCollection(supbackdetailType,
							decisionSection);
					DynamicObjectCollection newFinalDetails = new DynamicObjectCollection(supfinaldetailType,
							decisionSection);
					String deSectionName = decisionSection.getString("sectionname");
					for (int i = 0; i < bidProjectSection.size(); i++) {
						DynamicObject projectSection = (DynamicObject) bidProjectSection.get(i);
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
									// supbackdetailColl is read before the new collection replaces
									// it, so the duplicate check only sees details already stored
									// on the section.
									if (supBackDetailPkValue.equals(supplier.getPkValue()))
										result++;
								}
								if (result == 0) {
									DynamicObjectCollection projectEntryColl = projectSection
											.getDynamicObjectCollection("projectentry");
									for (DynamicObject projectEntry : projectEntryColl) {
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
					// Sections with no matching project section are also overwritten, with empty
					// collections.
					decisionSection.set("supbackdetail", newBackDetails);
					decisionSection.set("supfinaldetail", newFinalDetails);
				}}

			 this.setTotalFinalAuditAmount();
		}		
		String datasource = bidDecision.getString("datasource");
		// Data source "2" additionally copies requesting and receiving organisations from project
		// entries onto the final details.
		if("2".equals(datasource)){
            this.setTwoOrgToSupFinalDetail(bidDecision);
        }
	}

    /**
     * Only the first section of both the project and the decision is used; entries in later
     * sections never receive organisations.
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
		// Project entries are indexed by their content key; when two entries share a key, the
		// later one overwrites the earlier.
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
		section.getDynamicObjectCollection("supfinaldetail").forEach((entry) -> {
			String key = this.getKey(entry, false);
			// Final details whose key matches no project entry keep their current organisations.
			DynamicObject projectentry = projectEntryMap.get(key);
			if(projectentry == null){
				return;
			}
			entry.set("entryreqorg", projectentry.getDynamicObject("entryreqorg"));
			entry.set("entryrecorg", projectentry.getDynamicObject("entryrecorg"));
		});
	}

	/**
	 * Builds a match key by concatenating content, project pk, material pk, quantity and
	 * description, with no separators and skipping nulls. isFromProject selects the plain field
	 * names for project entries or the "l"-prefixed ones for final details. Because there are no
	 * separators, different field combinations can produce the same string, and quantities of
	 * equal value but different scale, such as 2 and 2.00, produce different keys.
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
			
		 DynamicObject decision = (DynamicObject) this.getModel().getDataEntity(true);
		 DynamicObject bidProject = decision.getDynamicObject("bidproject");
		 boolean bidBottomMake = bidProject.getBoolean("bidbottommake");
		 String appId = this.getModel().getDataEntityType().getAppId();
		 boolean bidOpen = bidProject.getBoolean("bidopen");
		 
		 // Public opening takes precedence over the floor-price setting. For floor-price projects,
		 // only bottom-make bills in status C are read, and the first one returned is used; if
		 // none exists, the tender project data is used instead.
		 if(bidOpen){//公开开标 评标界面中的采购内容来自开标
			 // The cast to long assumes the project pk is stored as a Long.
			 this.getPurEntryDataFromBidOpen((long)bidProject.getPkValue(), appId, decision);
		 }else if(bidBottomMake){//带底价的项目 评标界面采购内容来自底价编制表
			 String selectFeild = "bidbottomamount,bidsection.sectionname,projectentry.purentrycontent,projectentry.purentryproject,projectentry.controlamount,projectentry.declareamount,projectentry.finalauditamount,projectentry.materialid,projectentry.baseunit,projectentry.materialdes,projectentry.qty,projectentry.controlvat,projectentry.ctrlamtexceptvat,projectentry.purentryworkload,projectentry.purentrycomment,projectentry.workload,projectentry.secdeposit,projectentry.qty,projectentry.nottaxplanamount,projectentry.planamount,projectentry.listnumber,projectentry.listname,projectentry.resourceitem";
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

}
