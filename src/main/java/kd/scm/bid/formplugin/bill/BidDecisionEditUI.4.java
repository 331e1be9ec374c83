package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;

/**
 * Edit form for the bid decision bill. It handles the results of every child form it opens
 * (announcement section choice, attachments, signing, notice/letter section choice, purchase
 * detail editing) in closedCallBack.
 */
public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
	
	private IBidDecisionService service = new BidDecisionServiceImpl();
	
	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();                       //中标公告服务


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if(StringUtils.equals(closedCallBackEvent.getActionId(),FormTypeConstants.getFormConstant("annosection", this.getClass()))) {//选择生成公告标段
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
					// Only the section at nowChose is passed on, so nowChose must be a valid index
					// into sectionList.
					choseSection.add(sectionList.get(nowChose));
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(
							FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					// sectionCount carries the total number of sections, while sectionList holds
					// just the chosen one.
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
					String billStatus = annocumentService.getBillStatus(pkid,"decision",sectionid);//获取公告状态
					if(billStatus!=null) {
						// SAVE and RELEASED are handled by separate checks. Any other status shows
						// no message.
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
		
		if (returnData != null && "attachment".equals(actionId)) {
			Map<String, Object> map = (Map<String, Object>) returnData;
			String clickFieldName = (String) map.get("type");
			Integer size = (Integer) map.get("size");
			Integer rowIndex = (Integer) map.get("rowIndex");
			// Writes the attachment count into the field named by type, on the row that was
			// clicked.
			this.getModel().setValue(clickFieldName, size, rowIndex.intValue());
		}else if("sign".equals(actionId)) {
			Object rd = closedCallBackEvent.getReturnData();
			// Only a signSuccess result refreshes the sign status. Closing the sign form any other
			// way changes nothing.
			if(rd == null || !"signSuccess".equals(rd)) {
				return;
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("签约成功。",
					"BidDecisionEditUI_7", "scm-bid-formplugin", new Object[0]));
			Object id = this.getModel().getDataEntity().getPkValue();
			DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant("decision", this.getClass()));
			DynamicObjectCollection decisionSectionCol = 
					decision.getDynamicObjectCollection("bidsection");
			// Sign status is read from the stored bill by section pk and copied into the page
			// rows. Rows without a pk, or not found in the stored bill, are left unchanged.
			Map<Object, String> signDetail4Section = new HashMap<Object, String>(16);
			for (DynamicObject decisionSection : decisionSectionCol) {
				signDetail4Section.put(decisionSection.getPkValue(), 
						decisionSection.getString("signstatus"));
			}
			
			
			DynamicObjectCollection doc = this.getModel().getEntryEntity("bidsection");
			for(int i=0;i<doc.size();i++) {
				DynamicObject section = (DynamicObject)doc.get(i);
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
			
			// Cast needs the bill to be saved with a Long pk.
			DynamicObject bidDecision = service.getBidDecisionSingle((Long) bidDecisionId);
			BillShowParameter showParameter = new BillShowParameter();
			String sectionName = "";
			// noticeOrLetter must be present in the returned map. Any value other than notice or
			// letter opens the form with no form id set.
			if("notice".equals(noticeOrLetter.toString())) {
				showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", this.getClass()));
				//判断是发送还是查看
				DynamicObject bidProject = (DynamicObject) bidDecision.get("bidproject");
				Object noticeId = null;
				boolean issendwinnotice = false;
				DynamicObjectCollection bidSectionDynamicObjectCollection =(DynamicObjectCollection) bidDecision.get("bidsection");
				for(DynamicObject sectionItem : bidSectionDynamicObjectCollection) {
					// Ids are compared as strings, so the Long id and the returned id match
					// whatever their types.
					if(sectionId.toString().equals(sectionItem.get("id").toString())) {
						issendwinnotice =(Boolean) sectionItem.get("issendwinnotice");
						sectionName =sectionItem.getString("sectionname");
					}
				}
				// Once a notice has been sent for this section it opens read only. Otherwise it
				// opens for editing.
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
				// A thanks letter is offered only when the section has suppliers that were not
				// recommended.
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

			// Opens the child form without a separate permission check.
			showParameter.setHasRight(true);
			this.getView().showForm(showParameter);
		
		}
		// Return data here is an Object[] whose first element is a HashMap holding the row index,
		// supplier id, back-review list and final-review map.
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
			// Subentry setValue calls below, which use row index i, resolve against the current
			// bidsection row. This must therefore run before them.
			model.setEntryCurrentRowIndex("bidsection", entryCurrentRowIndex);
			DynamicObject currencySection = model.getEntryRowEntity("bidsection", entryCurrentRowIndex);
			DynamicObjectCollection parentFinalPurDetails = (DynamicObjectCollection) 
					currencySection.getDynamicObjectCollection("supfinaldetail");
			DynamicObjectCollection parentBackPurDetails =(DynamicObjectCollection) 
					currencySection.getDynamicObjectCollection("supbackdetail");
			DynamicObjectCollection parentPurEntrys = (DynamicObjectCollection) 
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
			
			for(int i = 0;i<l;i++) {
				DynamicObject parentBackPurDetail = (DynamicObject)parentBackPurDetails.get(i);
				//获取当前分录的供应商
				String parentSupplierid = parentBackPurDetail.getDynamicObject("pursupplier").getString("id");
				String ppurentrycontent = parentBackPurDetail.getString("purentrycontent") == null?"":parentBackPurDetail.getString("purentrycontent");
				String ppurentryprojectid = parentBackPurDetail.getDynamicObject("purentryproject") == null?"":parentBackPurDetail.getDynamicObject("purentryproject").getString("id");
				String pmaterialid = parentBackPurDetail.getDynamicObject("materialid") == null?"":parentBackPurDetail.getDynamicObject("materialid").getString("id");
				String pmaterialdes = parentBackPurDetail.getString("materialdes") == null?"":parentBackPurDetail.getString("materialdes");
				String presourceitem = "";
				// Resource item is part of the match only in the rebm app. Elsewhere it stays
				// empty on this side.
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
						// A back-review row is filled only when all five fields equal the returned
						// row. Nulls on this side were turned into empty strings for the
						// comparison.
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
					DynamicObject parentPurEntry = (DynamicObject)parentPurEntrys.get(i);
					if(StringUtils.equals(supplierid, parentPurEntry.getDynamicObject("supplier").getString("id"))){
						//明细不止一行且税率不唯一时，按合计重新计算税率
						if(resultList.size() != 1 && taxSet.size() != 1) {
							//总体税金/总体不含税价=总体税率
							if(exceptvat.compareTo(new BigDecimal(0))!=0) {
								//保留四位小数，设值到汇总分录上
								taxrate = pricevat.divide(exceptvat, 4, BigDecimal.ROUND_HALF_UP);
								// Stored as a percent, for example 6.00 / 100.00 gives 0.0600,
								// stored as 6.00. When the amount without tax sums to zero,
								// tendertaxrate keeps its previous value.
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
						// rate receives the sum of costrate across matched rows, not an average.
						model.setValue("rate",supplierRateSum, i);
					}
				}
			}
			
			// Cleared so that rates from the back-review rows do not mix into the final-review
			// rate check.
			taxSet.clear();
			//然后处理终审明细的数据
			int l1 = parentFinalPurDetails.size();
			for(int i = 0;i<l1;i++) {
				DynamicObject parentFinalPurDetail = (DynamicObject)parentFinalPurDetails.get(i);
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
			parentPurEntrys = (DynamicObjectCollection) this.getModel().getEntryRowEntity("bidsection", entryCurrentRowIndex)
					.getDynamicObjectCollection("supplierentry");
			if(parentPurEntrys != null && parentPurEntrys.size()>0) {
				int l2 = parentPurEntrys.size();
				for(int i = 0;i<l2;i++) {
					DynamicObject parentPurEntry = (DynamicObject)parentPurEntrys.get(i);
					if(StringUtils.equals(supplierid,parentPurEntry.getDynamicObject("supplier").getString("id"))) {
						//终审税率唯一时直接取该税率，否则按合计计算
						if(taxSet.size() != 1) {
							//总体税金/总体不含税价=总体税率，保留4位小数
							ltaxrate = lexceptvat.compareTo(BigDecimal.ZERO) == 0?BigDecimal.ZERO:lpricevat.divide(lexceptvat, 4, BigDecimal.ROUND_HALF_UP);
						}else {
							// The set holds the rate in percent form, so it is divided by 100 here
							// and multiplied back by 100 below. For example 13 becomes 0.13 and is
							// stored as 13.00, which gives it the same form as the computed
							// branch.
							ltaxrate = ((BigDecimal) taxSet.iterator().next()).divide(new BigDecimal("100"));
						}
						parentPurEntry.set("finaltaxrate", ltaxrate.multiply(new BigDecimal("100")));
						parentPurEntry.set("finalvat", lpricevat);
						parentPurEntry.set("finalexceptvat", lexceptvat);
						parentPurEntry.set("finalprice", ltenderprice);
						parentPurEntry.set("finalrate", lsupplierRateSum);
						
						// Needed because the summary fields were set directly on the entity and do
						// not refresh the grid on their own.
						this.getView().updateView("supplierentry");
						DynamicObject evaluatedecideway = model.getDataEntity(true)
								.getDynamicObject("evaluatedecideway");
						// evaluatedecideway must be set on the bill, since a null value throws
						// here. The returned name is not used.
						evaluatedecideway.getString("name");
						Long typeId = evaluatedecideway.getLong("id");
				        // Only these two decide-way ids use rangeSupplierEntry. Every other id
				        // ranks by score.
				        if(typeId.equals(500440734785081344L)||typeId.equals(493255229064684544L)) {
				        	rangeSupplierEntry();
						}else {
				    		rangeSupplierEntryByScore();	 
						}
						//核算终审合计
						sumAmount();
						// Ranking and totals run once, for the first supplier row that matches.
						// Later rows of the same supplier are not visited.
						return;
					}
				}
			}
		}
    }

}
