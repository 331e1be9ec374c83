/*
 * Filters and guards a list of multi-question clarification records for one bid project. setFilter
 * keeps only records of the project and evaluation type passed in by the opening form, and hides
 * records whose status is NOT_SHOW. beforeDoOperation loads the first selected record and its bid
 * evaluation, then cancels the operation with a tip when a status, permission or deadline rule
 * fails. Changing the deadline and unsending are two-step flows: the operation is cancelled, a
 * form or confirm dialog opens, and closedCallBack or confirmCallBack finishes the work. The form
 * and entity names the class builds come from getAppId.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.common.util.bidabordrepair.BidAbortiveUtil;
import kd.scm.bid.formplugin.bill.clarify.dataprovider.QueryProbleProvider;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;

/**
 * 多选问题澄清函列表插件
 */
public class MultipleChoiceQuestionClarifyList extends AbstractListPlugin {
	public QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();
	@Override
    public void setFilter(final SetFilterEvent e) {
	    QFilter specialDataPermQFilter = e.getSpecialDataPermQFilter();
	    if (specialDataPermQFilter != null) {
	        // 按截止时间的特殊数据权限过滤不生效
	        if ("clarifydeadline".equals(specialDataPermQFilter.getProperty())) {
	            e.setSpecialDataPermQFilter(null);
	        }
	    }
	    
		final FormShowParameter parameter = this.getView().getFormShowParameter();
		// Both custom params must be set by the opening form: a missing one makes toString throw a
		// NullPointerException, and bidProjectId must parse as a long.
		final String bidproject = parameter.getCustomParam("bidProjectId").toString();
        final String evaltype = parameter.getCustomParam("evaltype").toString();
        final List<QFilter> qFilters = e.getQFilters();
		qFilters.add(new QFilter("bidproject", "=", Long.parseLong(bidproject)));
        // The id = 0 placeholder never reaches the list, because both branches below replace it.
        // For evaltype MULTI the list shows MULTI, BUSSINESS and TECHNICAL records; any other
        // value, such as TECHNICAL, shows only records of that exact type.
        QFilter filterType = new QFilter("id","=",0);
        if("MULTI".equals(evaltype)) {
            Set<String> type = new HashSet<String>();
            type.add(evaltype);
            type.add("BUSSINESS");
            type.add("TECHNICAL");
            filterType = new QFilter("clarifytype","in",type);
        }else {
            filterType = new QFilter("clarifytype","=",evaltype);
        }
        qFilters.add(filterType);
        //状态过滤,排除"不显示"状态的单据
        String billFormId = ((IListView)getView()).getBillFormId();
        // The part of the list's bill form id before the first underscore is passed as the app
        // part, so bid_multiquestclarify gives bid; the helper returns the name of the status
        // field to filter on.
        String billStatusName = BidAbortiveUtil.getBillStatusName(billFormId,billFormId.split("_")[0]);
        qFilters.add(new QFilter(billStatusName,"!=","NOT_SHOW"));
	}
	
	
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate)args.getSource();
		// 拿到按钮的标识
		final String operateKey = operate.getOperateKey();
		// Refresh and modify skip every check below; any other operation needs a selected row and
		// is cancelled with a tip when none is selected.
		if (!"refresh".equals(operateKey) && !"modify".equals(operateKey)) {
			ListSelectedRowCollection currentSelectedRowInfo = args.getListSelectedData();
			if (currentSelectedRowInfo != null && currentSelectedRowInfo.size() > 0) {
				// Only the first selected row is checked, even when several rows are selected.
				final Object selectedCplAcceId = args.getListSelectedData().get(0).getPrimaryKeyValue();
				DynamicObject multQuery = BusinessDataServiceHelper.loadSingle(selectedCplAcceId,this.getMultiquestFromId());
				Object bidevaluationid = multQuery.get("bidevaluationid");
				DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(bidevaluationid,this.getAppId() + "_bidevaluation");
				// Except for selepublishquery, an operation is allowed only while the linked bid
				// evaluation has status D or A; when no evaluation loads, this check is skipped.
				if (bidevaluation != null&&!operateKey.equals("selepublishquery")){
					String billstatus = bidevaluation.getString("billstatus");
					if (!(billstatus.equals("D") || billstatus.equals("A"))) {
						args.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("\u975e\u6f84\u6e05\u7684\u6570\u636e\u4e0d\u80fd\u64cd\u4f5c\u3002", "MultipleChoiceQuestionClarifyList_17", "scm-bid-formplugin", new Object[0]));
						return;
					}
				}
				if ("modifyendtiem".equals(operateKey)) {
					// The deadline change never runs as an operation here: it is always cancelled
					// and instead opens the floating queryendtime form, whose result is handled in
					// closedCallBack.
					args.setCancel(true);
					String billstatus = multQuery.getString("billstatus");
					// This passes only when the record status is exactly A; any other value,
					// including U, shows the tip and stops.
					if(!"A".equals(billstatus) || "U".equals(billstatus)) {
					    //非已审核状态不进行时间调整
						this.getView().showTipNotification(ResManager.loadKDString("\u5904\u4e8e\u5ba1\u6838\u72b6\u6001\u624d\u80fd\u8c03\u6574\u622a\u6b62\u65f6\u95f4\u3002", "MultipleChoiceQuestionClarifyList_18", "scm-bid-formplugin", new Object[0]));
						return;
					}
					
					String formId = this.getMultiquestFromId();
					// The permission check is scoped to the record's organization, so the record
					// must have org set.
					Long orgId =  Long.parseLong(multQuery.getDynamicObject("org").getPkValue().toString());
					boolean haspermission = PermissionHepler.checkPermission("QXX0297", orgId, this.getAppId(), formId);
					if(!haspermission) {
						this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7528\u6237\u6ca1\u6709\u8c03\u6574\u622a\u6b62\u65f6\u95f4\u7684\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "MultipleChoiceQuestionClarifyList_19", "scm-bid-formplugin", new Object[0]));
						return;
					}
					BillShowParameter showParameter = new BillShowParameter();
					formId = this.getAppId() + "_queryendtime";
					final Object queryId = multQuery.getPkValue();
					showParameter.setFormId(formId);
					// The form receives the record id, its initiation time as the begin value and
					// its current deadline as the end value; the modifyEndtime callback id routes
					// its close back to closedCallBack.
					showParameter.setCustomParam("newData", "newData");
					showParameter.setCustomParam("queryid", queryId.toString());
					showParameter.setCustomParam("begintime", multQuery.getDate("initiationtime"));
					showParameter.setCustomParam("endTime", multQuery.getDate("clarifydeadline"));
					showParameter.setCustomParam("appId", this.getAppId());
					showParameter.setStatus(OperationStatus.EDIT);
					final CloseCallBack closeCallBack = new CloseCallBack(this, "modifyEndtime");
					showParameter.setCloseCallBack(closeCallBack);
					showParameter.getOpenStyle().setShowType(ShowType.Floating);
					this.getView().showForm(showParameter);
				}
				
				if ("delete".equals(operateKey)) {
					// Deletion is refused once any question-clarify record points back to this one
					// through multiquestclarifyid.
					QFilter filter = new QFilter("multiquestclarifyid", "in", selectedCplAcceId);
					DynamicObject[] ids = BusinessDataServiceHelper.load(this.getAppId() + "_questionclarify", "id", new QFilter[] { filter });
					if (ids.length > 0) {
						args.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u751f\u6210\u5f85\u6f84\u6e05\u95ee\u9898\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "MultipleChoiceQuestionClarifyList_20", "scm-bid-formplugin", new Object[0]));
						return;
					}
				}
				
				if ("unaudit".equals(operateKey)) {
					// Unaudit is refused when the record is a letter and has linked query letters,
					// or when its publicstatis is S.
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedCplAcceId,this.getMultiquestFromId());
					boolean isletter = dynamicObject.getBoolean("isletter");
					if(isletter){
						// The query letter entity name comes from getQueryLetter, so it follows
						// getAppId.
						boolean queryid = QueryServiceHelper.exists(getQueryLetter(), new QFilter[] { 
								new QFilter("queryid", "=", selectedCplAcceId) 
						});
						if(queryid){
							args.setCancel(true);
							this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u5b58\u5728\u5173\u8054\u7684\u8d28\u7591\u51fd\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "MultipleChoiceQuestionClarifyList_21", "scm-bid-formplugin", new Object[0]));
							return;
						}
					}
					String publicstatis = dynamicObject.getString("publicstatis");
					if("S".equals(publicstatis)){
						args.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("\u5904\u4e8e\u53d1\u5e03\u72b6\u6001\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "MultipleChoiceQuestionClarifyList_22", "scm-bid-formplugin", new Object[0]));
						return;
					}
				}
				
				if("unsend".equals(operateKey)){
					final FormOperate formOperate = (FormOperate) args.getSource();
					// Unsend runs in two passes. The first pass has no unsend option variable, so
					// it is cancelled, rejects records in INVALIDXX or INVALID status, and asks
					// for confirmation. confirmCallBack then invokes unsend again with the
					// variable set, and that second pass skips this block and lets the operation
					// proceed.
					final RefObject<String> afterConfirm = new RefObject<String>();
					final boolean tryGetVariableValue = formOperate.getOption().tryGetVariableValue("unsend", afterConfirm);
					if(!tryGetVariableValue){
						args.setCancel(true);
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedCplAcceId,this.getMultiquestFromId());
						String billstatus = dynamicObject.getString("billstatus");
						if (StringUtils.equals("INVALIDXX", billstatus)||StringUtils.equals("INVALID", billstatus)) {
							this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u8bb0\u5f55\u5904\u4e8e\u4f5c\u5e9f\u6216\u6d41\u6807\u72b6\u6001\uff0c\u4e0d\u80fd\u8fdb\u884c\u64a4\u9500\u4f5c\u5e9f\u3002", "MultipleChoiceQuestionClarifyList_23", "scm-bid-formplugin", new Object[0]));
							return;
						}
						final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("unsend", this);
						this.getView().showConfirm(ResManager.loadKDString("\u64a4\u9500\u540e\u4f9b\u5e94\u5546\u5c06\u65e0\u6cd5\u505a\u51fa\u6f84\u6e05\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u64a4\u9500?", "MultipleChoiceQuestionClarifyList_5", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
					}
				}
				
				if("send".equals(operateKey)) {
				    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedCplAcceId,this.getMultiquestFromId());
				    Date clarifydeadline = dynamicObject.getDate("clarifydeadline");
				    if(clarifydeadline != null) {
				        Date nowDate = new Date();
		                // compareTo is zero or positive when now is at or past the deadline, and
		                // sending is cancelled then. A 10:00 deadline blocks a send at 10:00 but
		                // allows one at 9:59. A record with no deadline is not checked.
		                int compareTo = nowDate.compareTo(clarifydeadline);
		                if (compareTo >= 0) {
		                    args.setCancel(true);
		                    this.getView().showTipNotification(ResManager.loadKDString("\u201c\u6f84\u6e05\u622a\u6b62\u65f6\u95f4\u201d\u5fc5\u987b\u665a\u4e8e\u670d\u52a1\u5668\u5f53\u524d\u65f6\u95f4\u3002", "MultipleChoiceQuestionClarifyList_15", "scm-bid-formplugin", new Object[0]));
		                    return;
		                }
				    }
				}
			} else {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002", "MultipleChoiceQuestionClarifyList_16", "scm-bid-formplugin", new Object[0]));
			}
		}
	}
	
	
	
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent args) {
		super.confirmCallBack(args);
		final String callBackId = args.getCallBackId();
		// Only a Yes answer to the unsend prompt goes on; No leaves the operation cancelled from
		// its first pass.
		if ("unsend".equals(callBackId) && args.getResult() == MessageBoxResult.Yes) {
			final OperateOption operateOption = OperateOption.create();
			// The value itself is never read; beforeDoOperation only detects, through
			// tryGetVariableValue, that the variable is present.
			operateOption.setVariableValue("unsend", "true");
			this.getView().invokeOperation("unsend", operateOption);
		}
	}
	
	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.equals("modifyEndtime", actionId)) {
			final Object returnData = closedCallBackEvent.getReturnData();
			// No refresh or success tip follows when the deadline form closes without returning
			// data.
			if (returnData != null) {
			    this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(ResManager.loadKDString("\u8c03\u6574\u622a\u6b62\u65f6\u95f4\u6210\u529f\u3002", "MultipleChoiceQuestionClarifyList_24", "scm-bid-formplugin", new Object[0]));
			}
		}
		super.closedCallBack(closedCallBackEvent);
	}
	@Override
	public void billListHyperLinkClick(final HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		if (StringUtils.equals("waitpromble", args.getHyperLinkClickEvent().getFieldName())) {
			// Only the waitpromble column is handled: the default link action is cancelled, and
			// the record's question-clarify list opens in a new main tab instead.
			args.setCancel(true);
			BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
			// The clicked record is taken from the list's current selected row.
			Object selectedCplAcceId = source.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			final DynamicObject multQuery = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, this.getMultiquestFromId());
			final DynamicObject bidProject = multQuery.getDynamicObject("bidproject");
			Long bidevaluationid = multQuery.getLong("bidevaluationid");
			DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(bidevaluationid, String.format("%s%s", this.getAppId(), "_bidevaluation"));
			long bidOpenId = multQuery.getLong("bidopenid");
			String openType = multQuery.getString("opentype");
			// isDark is derived from the record's bid open id and open type and passed on to the
			// opened list.
			boolean isDark = BidDarkUtil.isDarkEvaluation(getAppId(), bidOpenId, openType);
			ListShowParameter listShowParameter = new ListShowParameter();
			String billstatus = multQuery.getString("billstatus");
			if(BillStatusEnum.INVALIDXX.getVal().equals(billstatus)) {
				//处于作废状态，进入历史视图
				listShowParameter.setCustomParam("viewhistory", "viewhistory");
			}
			final String formId = this.getAppId() + "_questionclarify";
			listShowParameter.setMultiSelect(false);
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			listShowParameter.setBillFormId(formId);
			listShowParameter.setCustomParam("multQuery", selectedCplAcceId);
			listShowParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
			listShowParameter.setCustomParam("bidEvalId", bidevaluationid);
			// The evaluation type is passed as openType only when the bid evaluation loads;
			// otherwise that parameter is left unset.
			if (bidevaluation != null) {
				listShowParameter.setCustomParam("openType", bidevaluation.getString("evaltype"));
			}
			listShowParameter.setCustomParam("isDark", isDark);
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(listShowParameter);
		}
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// List data comes from QueryProbleProvider instead of the default provider, set up with
		// this plugin's app id.
		QueryProbleProvider queryTotalProvider = new QueryProbleProvider();
		queryTotalProvider.setAppId(getAppId());
		args.setListDataProvider(queryTotalProvider);
	}
	/**
	 * Returns the fixed prefix bid, from which getMultiquestFromId, getQueryLetter and the other
	 * entity names built in this class are derived.
	 */
	public String getAppId(){
		return "bid";
	}
	public String getMultiquestFromId(){
		return getAppId()+"_multiquestclarify";
	}
	public String getQueryLetter(){
		// Since getAppId returns bid, this yields bid_query_letters; the other name is returned
		// only when getAppId is overridden to give something else.
		if(getAppId().equals("bid")){
			return "bid_query_letters";
		}else{
			return "rebm_query_letters_inh";
		}
	}
}
