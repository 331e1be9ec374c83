/*
 * Lists the tender notices or award notices sent from one project record, filtered by the
 * projectPkid and parentType custom params that the opener supplies. Before an operation runs,
 * beforeDoOperation loads the first selected announcement and cancels release, delete,
 * submit/audit, unsubmit/unaudit or revoke when its status or date checks fail. Delete and revoke
 * open a confirmation instead, and its callback id sends the user's answer to confirmCallBack,
 * which does the real work. After a successful release, afterDoOperation marks the record
 * published through the announcement service and, for tender notices, calls
 * clearApplySupplierAndTenderData. Clicking the title link checks view permission first, and every
 * record-level step acts only on the first selected row.
 */
package kd.scm.bid.formplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.BidProjectAnnouncementsUtils;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

/**
 * 立项类单据发送的招标公告和中标公告列表插件
 * 
 */
public class BidProjectAnnouncementListUI extends AbstractListPlugin {
	
	/**
	 * Callback id of the delete confirmation; confirmCallBack matches on it to run the deletion.
	 */
	private static final String DELDECISIONANNOUNCEMENT = "deldecisionannouncement";
	
	/**
	 * Serves both as the operation key of the award-notice revoke and as the callback id of both
	 * revoke confirmations, so beforeDoOperation compares the operation key against it to pick the
	 * prompt text.
	 */
	private static final String REVOKEANNO_DECI = "revokeanno_deci";
	/**
	 * Operation key of the delete button, matched in the beforeDoOperation switch.
	 */
	private static final String DELETEOP = "deleteop";
	
	/**
	 * 公告操作服务类的实现类
	 */
	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
	
	/**
	 * 定标
	 */
    private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();
    /**
     * Used only to log a failed parse of the sign-up deadline in beforeOp.
     */
    private final Log LOG = LogFactory.getLog(this.getClass());
	
    /**
     * Only the id column is loaded because the query result is used only to decide whether to call
     * the service's update; a null or empty result skips that call entirely.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	super.preOpenForm(e);
    	//存在单据状态为"L"的公告时, 更新公告状态
    	DynamicObject[] announcementList = BusinessDataServiceHelper.load("bid_announcement", "id", 
    			new QFilter[] { new QFilter("billstatus", "=", "L") });
    	if (announcementList != null && announcementList.length > 0) {
    		annocumentService.update();
    	}
    	
    }
    
	/**
	 * Narrows the list to the project and announcement type passed by the opener, newest publish
	 * date first; projectPkid must be supplied, since toString is called on it directly.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object projectPkid = parameter.getCustomParam("projectPkid");
		String parentType = (String)parameter.getCustomParam("parentType");
		// The project key is compared as its string form, whatever type the opener passed.
		filters.add(new QFilter("bidproject", "=", projectPkid.toString()));
		filters.add(new QFilter("annotype", "=", parentType));
		e.setOrderBy("publishdate desc");
		super.setFilter(e);
	}
	
	/**
	 * Shows the submitaudit button only when no workflow process is enabled for the matching
	 * announcement entity, and hides it when one is.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object projectPkid = parameter.getCustomParam("projectPkid");
		String parentType = (String) parameter.getCustomParam("parentType");
		// The cast assumes this list was opened with a ListShowParameter; its bill form id picks
		// the app prefix.
		String billFormId = ((ListShowParameter) parameter).getBillFormId();
		String appId = "rebm";
		// A form id beginning with "bid" selects the "bid" app; any other id keeps "rebm", so a
		// decision list under "rebm" checks "rebm_decisionannouncement".
		if (billFormId.startsWith("bid")) {
			appId = "bid";
		}
		boolean subAndAutiFlag = false;
		// parentType "bidproject" checks the tender-notice entity; any other non-null value checks
		// the decision-announcement entity.
		if (parentType.equals("bidproject")) {
			subAndAutiFlag = ReWfUtil.hasEableProcess(appId + "_project_announcement");
		} else {
			subAndAutiFlag = ReWfUtil.hasEableProcess(appId + "_decisionannouncement");
		}
		if (subAndAutiFlag) {
			getView().setVisible(Boolean.FALSE, new String[]{"submitaudit"});
		} else {
			getView().setVisible(Boolean.TRUE, new String[]{"submitaudit"});
		}
	}
	
	/**
	 * Cancelling args stops the platform operation; when no row is selected, no check runs and
	 * every operation proceeds unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		
		ListSelectedRowCollection selectedRowColl = args.getListSelectedData();
		if (selectedRowColl != null && selectedRowColl.size() > 0) {
			// Only the first selected primary key is examined, even when several rows are
			// selected.
			Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
			DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId,
					FormTypeConstants.getFormConstant("announcement", this.getClass()));
			// App prefix is the entitytypeid text before its first underscore, for example
			// "bid_project_announcement" gives "bid".
			String appId = anno.getString("entitytypeid").split("_")[0];
			// This check runs before the switch, so for a tender notice it can cancel every
			// operation key, including delete and revoke, whenever multiple sending is enabled for
			// the app and checkManyTimesSendAnnouncements returns false.
			if (anno.getString("annotype").equals("bidproject")) {
				boolean multipleSendProjectAnnouncementsFlag = BidProjectAnnouncementsUtils.multipleSendProjectAnnouncementsFlag(appId);
				if (multipleSendProjectAnnouncementsFlag) {
					String bidProjectId = anno.getString("bidproject");
					boolean sendAnnouncementsFlag = BidProjectAnnouncementsUtils.checkManyTimesSendAnnouncements(appId, Long.valueOf(bidProjectId));
					if (!sendAnnouncementsFlag) {
						getView().showTipNotification(ResManager.loadKDString("下游单据已提交，不能再次发送招标公告。", "BidProjectAnnouncementListUI_27", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
			switch (operateKey) {
				case "release":
				case "release_deci":
					beforeDoRelease(args, operateKey);
					break;
				//点击"删除按钮时"
				case DELETEOP:
					// Deletion is allowed only while billstatus is "A"; any other value, including
					// null, cancels.
					String billstatus = anno.getString("billstatus");
					if (!StringUtils.equals("A", billstatus)) {
						this.getView().showTipNotification(ResManager.loadKDString("非暂存状态，不能删除。", "BidProjectAnnouncementListUI_28", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					// The deletion itself happens in confirmCallBack under DELDECISIONANNOUNCEMENT
					// once the user answers Yes.
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELDECISIONANNOUNCEMENT, this);
					this.getView().showConfirm(
							ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "BidProjectAnnouncementListUI_1", "scm-bid-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default,
							confirmCallBacks);
					break;
				case "submit":
				case "submitaudit":
				case "audit":
					// Submit and audit are blocked when publishstatus is "L"; otherwise beforeOp
					// runs the decision-bill, deadline and release checks.
					String publishstatus = anno.getString("publishstatus");
					if (StringUtils.equals("L", publishstatus)) {
						this.getView().showTipNotification(ResManager.loadKDString("已发布不能执行此操作。", "BidProjectAnnouncementListUI_30", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					beforeOp(args, operateKey);
					break;
				// Unsubmit and unaudit only check publishstatus; nothing else is validated here.
				case "unsubmit":
				case "unaudit":
					String publishstatus1 = anno.getString("publishstatus");
					if (StringUtils.equals("L", publishstatus1)) {
						this.getView().showTipNotification(ResManager.loadKDString("已发布不能执行此操作。", "BidProjectAnnouncementListUI_30", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					break;
				case REVOKEANNO_DECI:
				case "revokeanno":
					// Both revoke keys share these checks; which ones apply depends on annotype,
					// not on the key.
					String annostatus = anno.getString("publishstatus");
					Date signendtime = anno.getDate("signendtime");
					Date nowdate = new Date();
					if (anno.getString("annotype").equals("bidproject")) {
						if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), annostatus)) {
							getView().showTipNotification(ResManager.loadKDString("未发布不能执行此操作。", "BidProjectAnnouncementListUI_29", "scm-bid-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
						// A deadline equal to the current time already counts as expired because
						// compareTo returns zero; a null deadline skips this check.
						if (signendtime != null && nowdate.compareTo(signendtime) >= 0) {
							getView().showTipNotification(ResManager.loadKDString("该立项的”投标报名截止时间“已过期，不允许撤销。", "BidProjectAnnouncementListUI_4", "scm-bid-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
						// Any enrollment row that references this announcement blocks the revoke.
						QFilter filter1 = new QFilter("announcement", "=", anno.getPkValue());
						DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load("ten_supplierenrollentry", "announcement", new QFilter[] { filter1 });
						if (supplierenrollentry != null && supplierenrollentry.length != 0) {
							getView().showTipNotification(ResManager.loadKDString("已有报名供应商，不允许撤销招标公告。", "BidProjectAnnouncementListUI_5", "scm-bid-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					} else if (anno.getString("annotype").equals("decision")) {
						if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), annostatus)) {
							getView().showTipNotification(ResManager.loadKDString("中标公告已经撤销，无需重复撤销。", "BidProjectAnnouncementListUI_6", "scm-bid-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					}
					// Both branches register the same REVOKEANNO_DECI callback id; only the prompt
					// text differs between award and tender notices.
					if (StringUtils.equals(operateKey, REVOKEANNO_DECI)) {
						ConfirmCallBackListener revokeanno = new ConfirmCallBackListener(REVOKEANNO_DECI, this);
						this.getView().showConfirm(
								ResManager.loadKDString("撤销后供应商将无法查看中标公告，请确认是否撤销？", "BidProjectAnnouncementListUI_7", "scm-bid-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, ConfirmTypes.Default,
								revokeanno);
					}
					//操作撤销招标
					else {
						ConfirmCallBackListener revokeanno = new ConfirmCallBackListener(REVOKEANNO_DECI, this);
						this.getView().showConfirm(
								ResManager.loadKDString("撤销后供应商将无法查看招标公告，请确认是否撤销？", "BidProjectAnnouncementListUI_8", "scm-bid-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, ConfirmTypes.Default,
								revokeanno);
					}
					// Cancelled on every path, including after showing the prompt: the revoke is
					// carried out by doRevoke from confirmCallBack, not by the platform operation.
					args.setCancel(true);
					break;
				default:
					break;
			}
		}
	}
	
	//撤销业务校验
	protected void checkRevoke() {
		ListSelectedRowCollection selectedRowColl = getSelectedRows();
		if (selectedRowColl != null && selectedRowColl.size() > 0) {
			Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
			DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId,
					FormTypeConstants.getFormConstant("announcement", this.getClass()));
			Date signendtime = anno.getDate("signendtime");
			Date nowdate = new Date();
			if (anno.getString("annotype").equals("bidproject")) {
				if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), anno.getString("publishstatus"))) {
					this.getView().showTipNotification(ResManager.loadKDString("未发布不能执行此操作。", "BidProjectAnnouncementListUI_29", "scm-bid-formplugin", new Object[0]));
					return;
				}
				if (signendtime != null && nowdate.compareTo(signendtime) >= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("该立项的”投标报名截止时间“已过期，不允许撤销。", "BidProjectAnnouncementListUI_4", "scm-bid-formplugin", new Object[0]));
					return;
				}
				// Filters on the selected key itself rather than on the loaded object's key.
				QFilter filter1 = new QFilter("announcement", "=", pkId);
				DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load("ten_supplierenrollentry", "announcement", new QFilter[] { filter1 });
				if (supplierenrollentry != null && supplierenrollentry.length != 0) {
					this.getView().showTipNotification(ResManager.loadKDString("已有报名供应商，不允许撤销招标公告。", "BidProjectAnnouncementListUI_5", "scm-bid-formplugin", new Object[0]));
					return;
				}
			} else if (anno.getString("annotype").equals("decision")) {
				if (!StringUtils.equals(BillStatusEnum.RELEASED.getVal(), anno.getString("publishstatus"))) {
					this.getView().showTipNotification(ResManager.loadKDString("中标公告已经撤销，无需重复撤销。", "BidProjectAnnouncementListUI_6", "scm-bid-formplugin", new Object[0]));
					return;
				}
			}
		}
	}
	
	/**
	 * 对定标单与中标公告进行校验
	 * @param args
	 * @param operateKey
	 */
	public void beforeOp(BeforeDoOperationEventArgs args, String operateKey) {
		ListSelectedRowCollection selectedRowColl = args.getListSelectedData();
		Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
		//当前公告对象
		DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId,
				FormTypeConstants.getFormConstant("announcement", this.getClass()));
		//如果公告对象类型为中标公告
		String annotype = anno.getString("annotype");
		if (StringUtils.equals(annotype, "decision")) {
			String dbid = anno.getString("decision");
			// The decision reference is read as a string and parsed to a long, so a non-numeric
			// value throws NumberFormatException.
			DynamicObject bidDecision = bidDecisionService.getBidDecisionSingle(Long.parseLong(dbid));
			DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
			String projectName = bidProject.getString("name");
			String billstatus = (String) bidDecision.get("billstatus");
			if (billstatus == null || "".equals(billstatus) || "A".equals(billstatus)
					|| "B".equals(billstatus)
					|| "D".equals(billstatus)
					|| "I".equals(billstatus)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%s中标公告: 定标单据未审核，不能发送中标公告。", "BidProjectAnnouncementListUI_10", "scm-bid-formplugin", new Object[0]),
						projectName));
				args.setCancel(true);
				return;
			} else if ("X".equals(billstatus)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%s中标公告: 定标单据已作废，不能发送中标公告。", "BidProjectAnnouncementListUI_11", "scm-bid-formplugin", new Object[0]),
						projectName));
				args.setCancel(true);
				return;
			}
		}
		//是否已发布，如果已发布，不可再次发布
		String publishstatus = anno.getString("publishstatus");
		// This branch shows a tip without calling setCancel, unlike the checks below it.
		if (StringUtils.equals(publishstatus, BillStatusEnum.RELEASED.getVal())) {
			this.getView().showTipNotification(ResManager
					.loadKDString("当前公告已经发布，如需重新发布请点击撤销发布。", "BidProjectAnnouncementListUI_12", "scm-bid-formplugin", new Object[0]));
		} else {
			// Reloads just publishstatus and signendtime by an id filter; a null result cancels
			// the operation.
			DynamicObject announcement = BusinessDataServiceHelper.loadSingle(
			FormTypeConstants.getFormConstant("announcement", this.getClass()), 
						"publishstatus,signendtime", new QFilter[] { new QFilter("id", "=", pkId) });
			if (announcement == null) {
				this.getView().showTipNotification(ResManager.loadKDString("招标立项单据未审批，不能发送招标公告。", "BidProjectAnnouncementListUI_13", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			String annostatus = announcement.getString("publishstatus");
			//投标报名截止时间
			String signEndTime = announcement.getString("signendtime");
			if (anno.getString("annotype").equals("bidproject")) {
				if (StringUtils.isEmpty(signEndTime)) {
					this.getView().showTipNotification(ResManager.loadKDString("“报名截止时间”不能为空，请在立项调整中设置。", "BidProjectAnnouncementListUI_25", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date date = format.parse(signEndTime);
					Date date1 = new Date();
					// compareTo is positive only when now is strictly after the deadline; a
					// deadline equal to now passes.
					int compareTo = date1.compareTo(date);
					if (compareTo > 0) {
						this.getView().showTipNotification(ResManager.loadKDString("“报名截止时间”早于当前时间，不允许提交。", "BidProjectAnnouncementListUI_26", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				} catch (ParseException e) {
					LOG.error(e.getMessage(), e);
				}
				
			}
			
			//如果当前对象类型是招标对象
			if (anno.getString("annotype").equals("bidproject") && StringUtils.equals(annostatus, BillStatusEnum.RELEASED.getVal())) {
				this.getView().showTipNotification(ResManager.loadKDString("已发布招标公告，不允许重复提交。", "BidProjectAnnouncementListUI_16", "scm-bid-formplugin", 
						new Object[0]));
				args.setCancel(true);
				return;
			} else if (anno.getString("annotype").equals("decision")) {
				if (StringUtils.equals(annostatus, BillStatusEnum.RELEASED.getVal())) {
					this.getView().showTipNotification(ResManager.loadKDString("已发布招标公告，不允许重复提交。", "BidProjectAnnouncementListUI_16", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}
	
	
	/**
	 * Release needs three things in order: the row loads, billstatus is "C", and publishstatus is
	 * not RELEASED; each failure shows a tip and cancels.
	 */
	protected void beforeDoRelease(BeforeDoOperationEventArgs args, String operateKey) {
		ListSelectedRowCollection selectedRowColl = args.getListSelectedData();
		Object pkId = selectedRowColl.getPrimaryKeyValues()[0];
		//当前公告对象
		DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId,
				FormTypeConstants.getFormConstant("announcement", this.getClass()));
		if (anno == null) {
			getView().showTipNotification(ResManager.loadKDString("该公告不处于审核状态，无法发布。", "BidProjectAnnouncementListUI_31", 
					"scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		String billstatus = anno.getString("billstatus");
		if (!StringUtils.equals("C", billstatus)) {
			getView().showTipNotification(ResManager.loadKDString("该公告不处于审核状态，无法发布。", "BidProjectAnnouncementListUI_31", 
					"scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		String publishstatus = anno.getString("publishstatus");
		if (StringUtils.equals(publishstatus, BillStatusEnum.RELEASED.getVal())) {
			getView().showTipNotification(ResManager.loadKDString("当前公告已经发布，如需重新发布请点击撤销发布。", "BidProjectAnnouncementListUI_12", 
					"scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
	}
	
    /**
     * Release keys run afterDoRelease when the operation result is absent or successful, and
     * refresh the view in either case.
     */
    @Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case "release":
			case "release_deci":
				if (args.getOperationResult() == null || args.getOperationResult().isSuccess()) {
					this.afterDoRelease();
				}
				this.getView().updateView();
				break;
			default:
				break;
		}
	}
    
    //撤销招标公告, 撤销中标公告
    protected void doRevoke() {
    	ListSelectedRowCollection listSelectedRows = getSelectedRows();
    	if (listSelectedRows != null && listSelectedRows.size() > 0) {
    		Object pkId = getSelectedRows().getPrimaryKeyValues()[0];
    		DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId,
					FormTypeConstants.getFormConstant("announcement", this.getClass()));
    		revokeAnnouncement(pkId);
    		if (anno.getString("annotype").equals("bidproject")) {
    			getView().showSuccessNotification(ResManager.loadKDString("撤销招标公告成功。", "BidProjectAnnouncementListUI_18", "scm-bid-formplugin", new Object[0]));
    		} else if (anno.getString("annotype").equals("decision")) {
    			getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。", "BidProjectAnnouncementListUI_19", "scm-bid-formplugin", new Object[0]));
    		}
    	}
    }
    
    /**
     * Protected hook that doRevoke calls with the first selected key; subclasses can override it
     * to change how a revoke is stored.
     */
    protected void revokeAnnouncement(Object pkId) {
    	//把公告单据状态更改为A
    	annocumentService.changeBillStatusToA(pkId);
    }
    
	/**
	 * Marks the first selected row released, then for tender notices calls
	 * clearApplySupplierAndTenderData with the announcement id, app prefix and project id, and
	 * finally clears the model's data-changed flag.
	 */
	protected void afterDoRelease() {
		ListSelectedRowCollection listSelectedRows = getSelectedRows();
		if (listSelectedRows != null && listSelectedRows.size() > 0) {
			Object pkId = getSelectedRows().getPrimaryKeyValues()[0];
			DynamicObject anno = BusinessDataServiceHelper.loadSingle(pkId,
					FormTypeConstants.getFormConstant("announcement", this.getClass()));
			releaseAnnouncement(pkId);
			if (anno.getString("annotype").equals("bidproject")) {
				// Loaded again after releaseAnnouncement has run, so the record is read as the
				// service left it.
				DynamicObject announcement = BusinessDataServiceHelper.loadSingle(pkId,
						FormTypeConstants.getFormConstant("announcement", this.getClass()));
				if (announcement != null) {
					String appId = announcement.getString("entitytypeid").split("_")[0];
					//招标立项的ID
					String bidProjectId = announcement.getString("bidproject");
					// The primary key is cast to Long and the bidproject text converted with
					// Long.valueOf; a non-numeric project value throws.
					BidProjectAnnouncementsUtils.clearApplySupplierAndTenderData((Long)announcement.getPkValue(), appId, Long.valueOf(bidProjectId));
				}
				getView().showSuccessNotification(ResManager.loadKDString("发布招标公告成功。", "BidProjectAnnouncementListUI_20", "scm-bid-formplugin", new Object[0]));
			} else if (anno.getString("annotype").equals("decision")) {
				getView().showSuccessNotification(ResManager.loadKDString("发布中标公告成功。", "BidProjectAnnouncementListUI_21", "scm-bid-formplugin", new Object[0]));
			}
			// Resets the data-changed flag after the release has been persisted through the
			// service.
			this.getModel().setDataChanged(false);
		}
	}
    
    
    /**
     * The current time is passed to the service as the publish time.
     */
    protected void releaseAnnouncement(Object pkId){
    	//把公告更改为已发布
    	Date nowdate = new Date();
    	annocumentService.changeBillStatusToL(pkId, nowdate);
    }
	
    /**
     * Routes the confirmation answer by callback id; any answer other than Yes does nothing.
     */
    @Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
			case REVOKEANNO_DECI:
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// Runs the checks again, then revokes, then refreshes; doRevoke runs after
					// checkRevoke whatever the checks report.
					checkRevoke();
					doRevoke();
					getView().updateView();
				}
				break;
			case DELDECISIONANNOUNCEMENT:
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// Reads the selection from the list view and deletes only the first selected
					// row.
					ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
					Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
					DynamicObject anno = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
							FormTypeConstants.getFormConstant("announcement", this.getClass()));
					// The entity type passed to the delete follows annotype; a row with any other
					// annotype is neither deleted nor refreshed.
					if (anno.getString("annotype").equals("bidproject")) {
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bid_project_announcement"), 
								new Object[] { primaryKeyValue });
						this.getView().invokeOperation("refresh");
					} else if (anno.getString("annotype").equals("decision")) {
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bid_decisionannouncement"), 
								new Object[] { primaryKeyValue });
						this.getView().invokeOperation("refresh");
					}
				}
				break;
			default:
				break;
		}
	}
    
    /**
     * Applies only to the title field, and refuses when more than one row is selected.
     */
    @Override
	public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        final ListSelectedRowCollection collList = ((IListView)this.getView()).getSelectedRows();
        // Because size() > 1 already implies non-empty, this fires exactly when two or more rows
        // are selected.
        if(!collList.isEmpty() && collList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许多选。", "BidProjectAnnouncementListUI_22", "scm-bid-formplugin", new Object[0]));
            return;
        }
        final String fieldName = args.getFieldName();
    	FormShowParameter parameter = this.getView().getFormShowParameter();
		String parentType = (String)parameter.getCustomParam("parentType");
    	if(StringUtils.equals("annotitle", fieldName)){
    		if (!collList.isEmpty()) {
    			DynamicObject announcement = BusinessDataServiceHelper.loadSingle(collList.get(0).getPrimaryKeyValue(), 
    					FormTypeConstants.getFormConstant("announcement", this.getClass()));
    			if (announcement != null) {
    				// Same app-prefix rule as elsewhere: text before the first underscore of
    				// entitytypeid.
    				String appId = announcement.getString("entitytypeid").split("_")[0];
    				DynamicObject org = announcement.getDynamicObject("org");
    				// -1 is the org id passed to the permission check when the announcement has no
    				// org.
    				Long orgId = -1L;
    				if (org != null) {
    					orgId = org.getLong("id");
    				}
    				
    				String entityNum = "";
    				String messageTip = "";
    				// parentType chooses the entity checked for permission and the message shown
    				// on denial; any value other than "bidproject" means the award-notice entity.
    				if (parentType.equals("bidproject")) {
    					entityNum = appId + "_project_announcement";
    					messageTip = ResManager.loadKDString("没有招标公告查看的功能权限。", "BidProjectAnnouncementListUI_32", "scm-bid-formplugin", new Object[0]);
    				} else {
    					entityNum = appId + "_decisionannouncement";
    					messageTip = ResManager.loadKDString("没有中标公告查看的功能权限。", "BidProjectAnnouncementListUI_33", "scm-bid-formplugin", new Object[0]);
    				}
					// Cancelling the click on denial stops the announcement from opening.
					boolean hasPermission = PermissionHepler.checkPermission("QXX0001", orgId, appId, entityNum);
    				if (!hasPermission) {
						this.getView().showTipNotification(messageTip);
						args.setCancel(true);
						return;
					}
    				// For tender notices with billstatus "X", VIEW status is set on this view's
    				// form show parameter.
    				if (parentType.equals("bidproject")) {
    					String billstatus = announcement.getString("billstatus");
        				if (StringUtils.equals(billstatus, "X")) {
        					parameter.setStatus(OperationStatus.VIEW);
        				}
    				}
    			}
			}
    	}
    }
    
	
}
