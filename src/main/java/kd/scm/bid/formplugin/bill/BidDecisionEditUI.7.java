package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 定标单编辑界面插件
 * 
 */
public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {

	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Runs the base class handling first, so everything below sees the model state it leaves
		// behind.
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);


		Lang lang = RequestContext.get().getLang();
		// The notification is shown only when the download operation succeeded; a failed result
		// stays silent here.
		if (operateKey.equals("alldownfile") &&  args.getOperationResult().isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("下载全部附件成功","BidDecisionEditUI_55","scm-bid-formplugin", new Object[0]));
		}

		String billstatus = dataEntity.getString("billstatus");
		EntryGrid supplierEntryGrid = this.getControl("supplierentry");
		// The score column gets width 55 for any status other than A or D. For A and D its width
		// is set to 0, which hides it. This runs after every operation, so the column follows the
		// current status.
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
			// Status is read again from the model because the submit may have changed it since it
			// was read above.
			billstatus = (String)this.getModel().getValue("billstatus");
			if(!billstatus.equals("A") && !billstatus.equals("D")){
				DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
				for(int i = 0; i < bidSectionCollection.size(); i++){
					
					DynamicObjectCollection supplierCollection = bidSectionCollection.get(i).getDynamicObjectCollection("supplierentry");
					
					for (DynamicObject supplier:supplierCollection) {
						// Only zh_CN and zh_TW take the resource text. Every other language gets
						// the fixed text "View".
						if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)){
							supplier.set("commentdetail", ResManager.loadKDString("查看","BidDecisionEditUI_1","scm-bid-formplugin", new Object[0]));
						}else{
							supplier.set("commentdetail", "View");
						}
					}
				}
				this.getView().updateView("supplierentry");
			}
			// Rate fields are scaled only after a successful submit. Each pass multiplies the
			// in-memory values by 100, for example 0.13 becomes 13, so running it twice on the
			// same data would give 1300. Every rate field must be non-null, or the multiply fails.
			if(args.getOperationResult().isSuccess()){
				DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");

				// A null or empty section list skips scaling, and the grids are still refreshed
				// afterwards.
				if(bidSectionColl != null && bidSectionColl.size() > 0){
					for(int i = 0; i < bidSectionColl.size(); i++){
						DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
						DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
						DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
						if(supplierColl != null && supplierColl.size() > 0){
							for(int j = 0; j < supplierColl.size(); j++){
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
			// Win notice and thanks letter controls are shown only when status is C after audit.
			// The system parameter check further below then overrides this for the same two
			// controls.
			if(!StringUtils.equals(billstatus, "C")){
				this.getView().setVisible(Boolean.FALSE, new String[] {"winnotice", "thanksletter"});
			}else{
				this.getView().setVisible(Boolean.TRUE, new String[] {"winnotice", "thanksletter"});
			}
			// This applies the same times-100 scaling as after submit, on the same six supplier
			// rate fields and the detail rate fields.
			if(args.getOperationResult().isSuccess()){
				DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");

				if(bidSectionColl != null && bidSectionColl.size() > 0){
					for(int i = 0; i < bidSectionColl.size(); i++){
						DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
						DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
						DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
						if(supplierColl != null && supplierColl.size() > 0){
							for(int j = 0; j < supplierColl.size(); j++){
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
			// Entries are reordered only when the operation option "ishasright" is the string
			// "true".
			String value = formOperate.getOption().getVariableValue("ishasright");
			if (StringUtils.equals(value, "true")) {
				DynamicObject evaluatedecideway = getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
				evaluatedecideway.getString("name");
				// The decide-way reference must be set, or this dereference fails.
				Long typeId = evaluatedecideway.getLong("id");
				// 删除供应商后按定标方式重新排列供应商分录
				if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
					rangeSupplierEntry();
					
				} else {
					rangeSupplierEntryByScore();
				}
			}
		}else if(StringUtils.equals(formOperate.getOperateKey(), "unaudit")){
			// The announcement is removed only when unaudit succeeded. It is found through the
			// project id resolved from this bill's primary key, with type "decision".
			if(args.getOperationResult().isSuccess()){
				//定标单反审核后要把定标结果公告删除
				Object pkValue = this.getModel().getDataEntity().getPkValue();
				Object pkid = annocumentService.getProjectPKId(pkValue);
				annocumentService.deleteAnnouncementByProId(pkid,"decision");
			}
		}
		// The parameter is read for this form's app at the root org. When it is off, all four
		// notice controls are hidden, whatever status-based visibility was set earlier.
		String appId = this.getModel().getDataEntityType().getAppId();
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		if(!enable){
			this.getView().setVisible(Boolean.FALSE, new String[] {"issendwinnotice","issendthanksletter","winnotice", "thanksletter"});
		}else{
			this.getView().setVisible(Boolean.TRUE, new String[] {"issendwinnotice","issendthanksletter","winnotice", "thanksletter"});
		}
		if(StringUtils.equals(formOperate.getOperateKey(), "save")){
		    // After a successful save, modifytime is taken from the stored record loaded from
		    // cache. The model then holds the value the save wrote.
		    if(args.getOperationResult().isSuccess()){
		        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_decision");
		        DynamicObject bidDecision = getModel().getDataEntity(true);
		        DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache(bidDecision.getPkValue(), type);
		        this.getModel().setValue("modifytime", temp.get("modifytime"));
	            // This applies the same times-100 scaling as after submit and audit. Each
	            // successful save scales the values held in memory once.
	            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");

	            if(bidSectionColl != null && bidSectionColl.size() > 0){
	                for(int i = 0; i < bidSectionColl.size(); i++){
	                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
	                    DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
	                    DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
	                    if(supplierColl != null && supplierColl.size() > 0){
	                        for(int j = 0; j < supplierColl.size(); j++){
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
		    // The refresh is requested after the scaling and grid updates above.
		    if(args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()){
		        this.getView().invokeOperation("refresh");
		    }
		}
		
		// Runs after every operation, whatever its key or result.
		this.controlListBtnStatus();
		
		if(StringUtils.equals(formOperate.getOperateKey(), "unsubmit")||
				StringUtils.equals(formOperate.getOperateKey(), "unaudit")){
			// Unsubmit and unaudit reload the form only when they succeeded.
			if(args.getOperationResult().isSuccess()){
				this.getView().invokeOperation("refresh");
			}
		}
	}


	/**
	 * Shows or hides the sign button and the audit/unaudit bar buttons from the bill status as
	 * stored, not as held in the model. The bill must already exist in the store for the status to
	 * be read.
	 */
	public void setSignBtnStatus(){
		// Sign starts hidden and is shown only when every condition below holds.
		this.getView().setVisible(Boolean.FALSE, new String[]{"sign"});
		DynamicObject decision = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), FormTypeConstants.getFormConstant("decision", this.getClass()),
				"id,billstatus");
		String value = decision.getString("billstatus");
		DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
		if(project!=null){
			String purModel = project.getString("purmodel");
			// Sign is offered only for projects in strategy sourcing mode whose bill is audited or
			// partly signed. With no project set, it stays hidden.
			if(PurchaseModel.StrategySourcing.getVal().equals(purModel)) {
				if (BillStatusEnum.AUDITED.getVal().equals(value) ||	BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"sign"});
				}
			}
		}
		// Once a bill is partly or fully signed, audit and unaudit are hidden whatever the
		// purchase mode.
		if(BillStatusEnum.PARTSIGNED.getVal().equals(value) || BillStatusEnum.SIGNED.getVal().equals(value)){
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit","bar_unaudit"});
		}
    }
}
