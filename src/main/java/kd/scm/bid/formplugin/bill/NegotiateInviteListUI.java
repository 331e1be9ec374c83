/*
 * Customizes the list of business-negotiation invitation letters. setFilter limits the rows to one
 * negotiation passed in by the caller, beforeDoOperation checks each operation against the first
 * selected row, and afterDoOperation follows up on that same row. Before an operation the row is
 * loaded, then checked in turn for failed-bid status, permissions, an enabled workflow, the offer
 * deadline, open bid-open bills and related project bills. The first failing check shows a message
 * and cancels, so the checks after it do not run. After submit-and-audit, an audited row has its
 * publish status reset, and several operations end by refreshing the list.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

/**
 * 商务洽谈邀约函列表插件
 *
 */
public class NegotiateInviteListUI extends AbstractListPlugin {
	
	/**
	 * Operation keys refused while the selected bill has status "X". Publish, unpublish and save
	 * are not in the set, so this check does not stop them.
	 */
	public static final Set<String> REJECT_OP = new HashSet<String>();

    static {
    	REJECT_OP.add("delete");
    	REJECT_OP.add("submit");
    	REJECT_OP.add("unsubmit");
    	REJECT_OP.add("submitandaudit");
        REJECT_OP.add("audit");
        REJECT_OP.add("unaudit");
        REJECT_OP.add("namehistory");
        REJECT_OP.add("namehistoryview");
    }
	
	/**
	 * Reads the "bustalkid" custom parameter and, when it is not blank, adds an equality filter on
	 * the bustalkid field, so the list shows only invitations of that negotiation. The value is
	 * parsed with Long.valueOf, so non-numeric text throws NumberFormatException, and a blank
	 * value leaves the list unfiltered.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object bustalkidObj = parameter.getCustomParam("bustalkid");
		String bustalkid = bustalkidObj.toString();
		// 按传入的商务洽谈ID过滤
		if(StringUtils.isNotBlank(bustalkid)){
			List<QFilter> qFilters = e.getQFilters();
			qFilters.add(new QFilter("bustalkid", "=", Long.valueOf(bustalkid)));
		}
	}
	
	 /**
	  * Reports whether the form named by formId has at least one enabled workflow process. It
	  * first loads the published, non-discarded designs from wf_model for that form and collects
	  * their keys. It then looks up wf_processdefinition rows for the same form whose enable is
	  * "enable" and whose key is among those keys. Example: designs P1 and P2, with only P2
	  * enabled, give one map entry and so true; with no designs it returns false without running
	  * the second query.
	  */
	 protected boolean getWorkflowProcess(String formId) {

	        QFilter designProFilter = new QFilter("entrabill", "=", formId)
	                .and("publish", "=", Boolean.TRUE).and("discard", "=", Boolean.FALSE);

	        List<String> processNumList = new ArrayList<String>(10);
	        //获取该表单下的设计的所有流程
	        DynamicObject[] designObjs = BusinessDataServiceHelper.load("wf_model",
	                "key,name,description,orgunitid,entrabill,categoryid,version,operation,type,creatorid,"
	                        + "modifierid,createdate,parentprocid,modifydate,entrabillid,pngid,"
	                        + "deploymentid,bpmnxmlid,graphid,publish,discard,applicationid,businessid",
	                designProFilter.toArray());
	        if (null != designObjs && designObjs.length > 0) {
	            for (DynamicObject designObj : designObjs) {
	                processNumList.add(String.valueOf(designObj.get("key")));
	            }
	            //设计下的流程里面获取启用后的流程信息
	            QFilter proManagementFilter = new QFilter("entrabill", "=", formId)
	                    .and("enable", "=", "enable").and("key", "in", processNumList);
	            Map<Object, DynamicObject> proMagObjMap = BusinessDataServiceHelper.loadFromCache(
	                    "wf_processdefinition",
	                    "key,category,graphname,enable,engineversion,entrabill,entrabillid,"
	                            + "orgunitid,publishname,creatorid,createdate,modifierid,modifydate,name,description,"
	                            + "categoryname,operation,version,graphicaldefined,type,versiondesc,businessid,pname,"
	                            + "entrabillname,startcondition,orgunitname,pdescription,deploymentid,resourceid,"
	                            + "parentprocid,modelid,categoryid,versionstate,template,applicationid",
	                    proManagementFilter.toArray());
	            // A null map counts the same as an empty one, so either gives false.
	            return !(null== proMagObjMap || proMagObjMap.isEmpty());
	        }else {
	            return false;
	        }

	    }
	
	
	/**
	 * Checks only the first selected row; any other selected rows are not examined. With nothing
	 * selected, or when loadSingle finds no bill, every check is skipped and the operation goes
	 * ahead. A failing check normally shows a tip or error, sets cancel and returns. The
	 * enabled-workflow case throws KDBizException instead.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		String appId = this.getAppId();
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		DynamicObject negotiateInvite = null;
		if(listSelectedData.size()>0) {
			Object id = listSelectedData.get(0).getPrimaryKeyValue();
			// Entity names here are the service app id plus a suffix, so the same plugin serves
			// whichever app opened the list.
			negotiateInvite = BusinessDataServiceHelper.loadSingle(id, appId + "_negotiate_invite");
		} 
		if(negotiateInvite != null) {
			String status = negotiateInvite.getString("status");
			// A bill in status "X" (the message calls it a failed bid) refuses every key in
			// REJECT_OP. Other keys go on to the checks below.
			if(StringUtils.equals("X", status) && REJECT_OP.contains(key)) {
				this.getView().showTipNotification(ResManager.loadKDString("状态处于流标，不允许进行此操作。", "NegotiateInviteListUI_10", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			DynamicObject org = negotiateInvite.getDynamicObject("org");
			// The org's primary key, cast to Long, sets the scope of each permission check below.
			Long orgId = (Long)org.getPkValue();
			 // Submit-and-audit needs permission item SWTP006 on the bill's org, and it is refused
			 // outright when the form has an enabled workflow.
			 if (StringUtils.equals("submitandaudit", key)) {
		            boolean hasPermission = PermissionHepler.checkPermission("SWTP006", orgId, appId, appId + "_negotiate_invite");
		            if (!hasPermission) {
		                this.getView().showErrorNotification(ResManager.loadKDString("没有“商务谈判邀约函”的“提交并审核”功能权限，可能是没有赋予当前组织的操作“提交并审核”权限，请联系管理员。", "NegotiateInviteListUI_11", "scm-bid-formplugin", new Object[0]));
		                args.setCancel(true);
		                return;
		            }
		            // The permission is checked first, so a user without it sees the permission
		            // message and the two workflow queries never run.
		            boolean workflowProcess = getWorkflowProcess(appId + "_negotiate_invite");
		            if(workflowProcess) {
		            	throw new KDBizException (ResManager.loadKDString("当前单据已启用工作流，不允许提交并审核。", "NegotiateInviteListUI_2", "scm-bid-formplugin", new Object[0]));
		            }
			 }
			 
			 // Publish and unpublish each check their own permission item on the same org, SWTP004
			 // and SWTP005.
			 if (StringUtils.equals("publish", key)) {
				 boolean hasPermission = PermissionHepler.checkPermission("SWTP004", orgId, appId, appId + "_negotiate_invite");
				 if(!hasPermission) {
					 this.getView().showErrorNotification(ResManager.loadKDString("没有“商务谈判邀约函”的“发布”功能权限，可能是没有赋予当前组织的操作“发布”权限，请联系管理员。", "NegotiateInviteListUI_12", "scm-bid-formplugin", new Object[0]));
		             args.setCancel(true);
		             return;
				 }
			 }
			 if (StringUtils.equals("unpublish", key)) {
				 boolean hasPermission = PermissionHepler.checkPermission("SWTP005", orgId, appId, appId + "_negotiate_invite");
				 if(!hasPermission) {
					 this.getView().showErrorNotification(ResManager.loadKDString("没有“商务谈判邀约函”的“撤销发布”功能权限，可能是没有赋予当前组织的操作“撤销发布”权限，请联系管理员。", "NegotiateInviteListUI_13", "scm-bid-formplugin", new Object[0]));
		             args.setCancel(true);
		             return;
				 }
			 }
			 
			 // Save, submit and submit-and-audit need an offer deadline that is still in the
			 // future and no open bid-open bill for the project. The deadline is read from the
			 // stored bill, not from any unsaved edit.
			 if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit") || "submitandaudit".equals(key)) {
		            Date offerstoptime = negotiateInvite.getDate("offerstoptime");
		            if (offerstoptime == null) {
		                this.getView().showTipNotification(ResManager.loadKDString("报价截止时间不能为空。", "NegotiateInviteListUI_14", "scm-bid-formplugin", new Object[0]));
		                args.setCancel(true);
		                return;
		            }
		            // The difference must be strictly positive, so a deadline equal to the current
		            // time also fails. Example: deadline 10:00:00 and now 10:00:00 give 0, and the
		            // operation is cancelled.
		            if (offerstoptime.getTime()-new Date().getTime() <= 0L) {
		                this.getView().showTipNotification(ResManager.loadKDString("报价截止时间不能晚于服务器时间。", "NegotiateInviteListUI_15", "scm-bid-formplugin", new Object[0]));
		                args.setCancel(true);
		                return;
		            }
		            // 项目下存在未开标的开标单时不允许操作
		            boolean exists = QueryServiceHelper.exists(appId + "_bidopen", new QFilter[]{new QFilter("bidproject", "=", negotiateInvite.getDynamicObject("bidproject").getPkValue()), new QFilter("billstatus", "in", new String[]{"D", "A", "B", "I", "C"})});
		            if (exists) {
		                this.getView().showTipNotification(ResManager.loadKDString("存在未开标的开标单，请完成后再进行操作。", "NegotiateInviteListUI_7", "scm-bid-formplugin", new Object[0]));
		                args.setCancel(true);
		                return;
		            }
		        }
		        // Publish, submit, audit and submit-and-audit also count the project's supplier
		        // invitation bills and bid publish bills, leaving out the listed statuses. Save
		        // never reaches this block.
		        if (StringUtils.equals(key, "publish") || StringUtils.equals(key, "submit") || StringUtils.equals(key, "audit") || StringUtils.equals("submitandaudit", key)) {
		            // 项目下不允许存在修订单
		            DynamicObject bidproject = negotiateInvite.getDynamicObject("bidproject");
		            // Only ids are loaded, because just the number of matching rows is used.
		            DynamicObject[] loadInvitation = BusinessDataServiceHelper.load(appId + "_supplierinvitation", 
		                    "id", 
		                    new QFilter[]{
		                            new QFilter("bidproject", "=", (Long)bidproject.getPkValue()), 
		                            new QFilter("billstatus", "not in", new String[]{"X", "XX"}
		                    )});
		            if (loadInvitation.length == 2) {
		                this.getView().showTipNotification(ResManager.loadKDString("存在未审核的增补入围单，不允许处理商务谈判业务。", "NegotiateInviteListUI_8", "scm-bid-formplugin", new Object[0]));
		                args.setCancel(true);
		                return;
		            }
		            DynamicObject[] loadBidpublish = BusinessDataServiceHelper.load(appId + "_bidpublish", 
		                    "id", 
		                    new QFilter[]{
		                            new QFilter("bidproject", "=", (Long)bidproject.getPkValue()), 
		                            new QFilter("billstatus", "not in", new String[]{"X"}
		                    )});
		            if (loadBidpublish.length == 2) {
		                this.getView().showTipNotification(ResManager.loadKDString("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。", "NegotiateInviteListUI_9", "scm-bid-formplugin", new Object[0]));
		                args.setCancel(true);
		                return;
		            }
		        }
		}
	}
	
	/**
	 * Unless the key is delete, reloads the first selected row from storage, so the status written
	 * by the operation is seen. A deleted row could not be reloaded, so delete skips the load.
	 */
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection rows = listView.getSelectedRows();
        DynamicObject negotiateInvite = null;
        if(!StringUtils.equals(key, "delete")) {
	        if(rows.size()>0) {
	        	 long id = (Long) rows.get(0).getPrimaryKeyValue();
	        	 // Loads from the entity with the app id prefix, as beforeDoOperation does.
	        	 negotiateInvite = BusinessDataServiceHelper.loadSingle(id, this.getAppId() + "_negotiate_invite");
	        }
        }
        if(negotiateInvite != null) {
	        String status = negotiateInvite.getString("status");
	        // 提交并审核后已审核的单据重置发布状态为0
			if (StringUtils.equals(key, "submitandaudit") && StringUtils.equals(status, "C")) {
				// Submit-and-audit that leaves the row in status C sets publishstatus back to "0"
				// and saves it at once with its own save call.
				negotiateInvite.set("publishstatus", "0");
				SaveServiceHelper.save(new DynamicObject[]{negotiateInvite});
				
	        }
        }
        // These keys change the status or remove rows, so the list is refreshed to show the new
        // state. Save and submit do not refresh the list here.
        if(StringUtils.equals(key, "publish") || StringUtils.equals(key, "unpublish")
        		|| StringUtils.equals(key, "delete") || StringUtils.equals(key, "audit")
                || StringUtils.equals(key, "unaudit") || StringUtils.equals(key, "submitandaudit")) {
            //刷新
           this.getView().invokeOperation("refresh");
        }
	}
	
	/**
	 * Returns the service app id from the show parameter; it is the prefix of every entity name
	 * this class builds.
	 */
	public String getAppId(){
		String appName = getView().getFormShowParameter().getServiceAppId();
		return appName;
	}
}
