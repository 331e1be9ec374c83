/*
 * Backs the bid project list page: it checks toolbar operations before they run, opens follow-up
 * forms after they succeed, narrows the rows the list shows, and refreshes a stored summary column
 * as each page loads. beforeDoOperation enforces single selection, permissions and bill-state
 * rules, and cancels the operation when a rule fails. Some operations go on to a confirmation
 * dialog whose answer confirmCallBack handles, or to a form that afterDoOperation opens once the
 * framework operation has succeeded. The service app id ("bid" or "rebm") is used as a prefix to
 * build entity and form ids, so one plugin serves both apps. Two paths use the submit option
 * variable to stop the confirmation from being asked twice: beforeDoOperation checks for it, and
 * confirmCallBack sets it.
 */
package kd.scm.bid.formplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.BizLog;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.BidProjectAnnouncementsUtils;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.util.BidTransferUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * List plugin for the project list; every handler reads its current selection through the
 * IListView cast of getView().
 */
public class BidProjectListUI extends AbstractListPlugin {

	/**
	 * Used only in setFilter, to get the set of project ids a non-admin user may see.
	 */
	private IBidProjectService projectService = new BidProjectServiceImpl();

	/**
	 * Announcement service, used in three places: the released-status check before unaudit,
	 * deleting announcements after a successful unaudit, and the announcement id map used when
	 * viewing announcements.
	 */
	private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

	/**
	 * A single instance shared by all plugin instances; it checks whether the question
	 * clarification flow of a project has finished before the project can be abandoned.
	 */
	private final static IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

	/**
	 * Toolbar item key; registerListener subscribes to it, and getOpenFormId maps it to a form id.
	 */
	private static final String ITEM_ADJUSTPROMSG = "adjustpromsg";

	/**
	 * Field name of the list column whose hyperlink opens the project process form instead of the
	 * bill.
	 */
	private static final String KEY_CURRENTSTEP = "currentstep";
	private static final String OPEN_BIDDING = "Open bidding";
	
	/**
	 * Boolean project property; when true, the duplicate-material message on submit names the
	 * section that holds the duplicate.
	 */
	private static final String FIELD_ENABLE_MULTI_SECTION = "enablemultisection";

	public String getBidAdminRoleID() {
		return "/FFXFSRKI73+";
	}

	/**
	 * Registering the item key is what makes itemClick fire for that toolbar item.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(ITEM_ADJUSTPROMSG);
	}

	@Override
	@SdkDeprecated
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (StringUtils.equals(ITEM_ADJUSTPROMSG, evt.getItemKey())) {
		}
	}

	/**
	 * 操作拦截事件插件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 获取前端传递来的参数
		FormOperate formOperate = (FormOperate) args.getSource();
		// The operation key picks which of the branches below applies; a branch that fails calls
		// args.setCancel(true) so the framework does not run the operation.
		String operateKey = formOperate.getOperateKey();

		String announcement_id = "bid_announcement";
		if ("rebm".equals(this.getView().getFormShowParameter().getServiceAppId())) {
			announcement_id = "rebm_announcement";
		}

		String appId = this.getView().getFormShowParameter().getServiceAppId();
		String formId = FormTypeConstants.getFormConstant("project", this.getClass());
		// Resolves the list's default purchasing org from the app id, the project form id, the
		// list's current control filters and the org.id field; the result may be null when no org
		// is selected.
		DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId, getControlFilters(), "org.id");
		Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);
		// A new project needs a resolved org, because the new-permission check right after it is
		// made against that org.
		if (StringUtils.equals(operateKey, "new")) {
			if (orgId == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择一个采购组织。",
								"BidProjectListUI_1", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// Permission items are checked per org, app and form; a missing right cancels the
			// operation with an error notification.
			boolean hasNewPermission = PermissionHepler.checkPermission("QXX0002", orgId, appId, formId);
			if (!hasNewPermission) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的新增权限。",
								"BidProjectListUI_2", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}

		// Delete checks two permission items in turn against the same default org; either one
		// failing cancels the delete.
		if (StringUtils.equals(operateKey, "delete")) {
			boolean hasNewPermission = PermissionHepler.checkPermission("QXX0004", orgId, appId, formId);
			if (!hasNewPermission) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的删除权限。",
								"BidProjectListUI_3", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		if (StringUtils.equals(operateKey, "delete")) {
			boolean hasNewPermission = PermissionHepler.checkPermission("QXX0001", orgId, appId, formId);
			if (!hasNewPermission) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的查询权限。",
								"BidProjectListUI_4", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		// Unaudit is refused for the whole selection as soon as one row either has a released
		// announcement or has a pending adjustment record.
		if (StringUtils.equals(operateKey, "unaudit")) {
			ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
			if (rows != null && rows.size() > 0) {
				for (ListSelectedRow row : rows) {
					Object pkValue = row.getPrimaryKeyValue();

					// A null status counts as not released, so rows with no announcement data pass
					// this test.
					String billStatus = annocumentService.getBillStatus(pkValue, "bidproject");
					
					if (null != billStatus && billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
						args.setCancel(true);
						this.getView().showTipNotification(
								ResManager.loadKDString("该立项已发布招标公告，不允许反审核。",
										"BidProjectListUI_5", "scm-bid-formplugin", new Object[0]));
						return;
					} else {
						// The project is loaded as bid_project whatever the app id is, and only
						// its name is used.
						DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(pkValue, "bid_project");
						String name = bidProject.getString("name");
						// Adjustment records are matched to the project by name plus the
						// app-specific entity type id; any record whose status is not C blocks the
						// unaudit.
						if (QueryServiceHelper.exists("bid_adjustmentrecord",
								new QFilter[] { new QFilter("name", "=", name),
										new QFilter("entitytypeid", "=", appId + "_adjustmentrecord"),
										new QFilter("billstatus", "!=", "C") })) {
							args.setCancel(true);
							this.getView().showTipNotification(
									ResManager.loadKDString("存在未审核的立项调整单，不允许反审核。",
											"BidProjectListUI_6", "scm-bid-formplugin", new Object[0]));
							return;
						}

					}

				}
			}
		} else if (StringUtils.equals(operateKey, "addnewannouncement")) {
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if(src != null && src.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("发布招标公告不允许多选。",
								"BidProjectListUI_7", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// getCurrentSelectedRowInfo is null when no row is focused; that case is rejected so
			// the later handlers can assume a row.
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			if (sr == null) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请选择对应的行。",
										"BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			boolean hasPermission = PermissionHepler.checkPermission("QXX0114", orgId, appId,
					FormTypeConstants.getFormConstant("project", this.getClass()));
			if (!hasPermission) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("没有发布招标公告的权限。",
										"BidProjectListUI_9", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		} else if (StringUtils.equals(operateKey, "checkannouncement")) {
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if(src != null && src.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("查看招标公告不允许多选。",
								"BidProjectListUI_10", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			if (sr == null) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请选择对应的行。",
										"BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			boolean hasPermission = PermissionHepler.checkPermission("QXX0115", orgId, appId,
					FormTypeConstants.getFormConstant("project", this.getClass()));
			if (!hasPermission) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("没有查看招标公告的权限。",
										"BidProjectListUI_11", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		} else if (StringUtils.equals(operateKey, "revokeannouncement")) {
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if(src != null && src.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("撤销招标公告不允许多选。",
								"BidProjectListUI_12", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			if (sr == null) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请选择对应的行。",
										"BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			boolean hasPermission = PermissionHepler.checkPermission("QXX0116", orgId, appId,
					FormTypeConstants.getFormConstant("project", this.getClass()));
			if (!hasPermission) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("没有撤销招标公告的权限。",
										"BidProjectListUI_13", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		} else if (StringUtils.equals(operateKey, "invalid")) {
			// Cancelling first means every early return below leaves the operation cancelled.
			args.setCancel(true);
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			// CollectionUtils.isEmpty also accepts null, so a missing selection skips the whole
			// branch.
			if (!CollectionUtils.isEmpty(src) && src.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("流标记录不允许多选。",
								"BidProjectListUI_86", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			if (!CollectionUtils.isEmpty(src)) {
				ListSelectedRow data = src.get(0);
				
				// 获取立项对应的定标单
				IBidDecisionService decisionService = new BidDecisionServiceImpl();
				// Loads the decision bill of the project with only the fields needed; decision
				// stays null when the project has none, and both checks below allow for that.
				DynamicObject decision = decisionService.getBidDecisionByProjectId(Long.parseLong(data.getPrimaryKeyValue().toString()), "billstatus, datasource, synxkflag");
				// A project whose decision is already audited can no longer be abandoned.
				if(decision != null && BillStatusEnum.AUDITED.getVal().equals(decision.getString("billstatus"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("招标项已定标，不允许流标。",
									"BidProjectListUI_15", "scm-bid-formplugin", new Object[0]));
					return;
				} 
				
				if(decision != null) {
					String datasource = decision.getString("datasource");
					Boolean synXkFlag = decision.getBoolean("synxkflag");
					//是否勾选同步至星空数据标志，并且立项的数据来源为星空数据
					if(synXkFlag && "1".equals(datasource)) {
						this.getView().showTipNotification(
								ResManager.loadKDString("当前招标项已生成星空采购订单，不允许进行流标操作。",
										"BidProjectListUI_26", "scm-bid-formplugin", new Object[0]));
						return;
					}
				}
				
				// 获取对应行的原始单据的data ，获取orgid 判断是否有权限
				DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(),
						appId + "_project");
				Object orgPk = bidProject.getDynamicObject("org").getPkValue();
				boolean hasPermission = PermissionHepler.checkPermission("QXX0044", Long.parseLong(orgPk.toString()),
						appId, FormTypeConstants.getFormConstant("project", this.getClass()));
				if (!hasPermission) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("没流标的权限,请联系管理员。",
									"BidProjectListUI_16", "scm-bid-formplugin", new Object[0]));
					return;
				}
				
				// 判断答疑流程是否完结
				String checkQueryIsProcess = questionClarifyService
						.checkQueryIsProcess(Long.parseLong(bidProject.getPkValue().toString()), appId);
				if (StringUtils.isNotBlank(checkQueryIsProcess)) {
					this.getView().showErrorNotification(
							 ResManager.loadKDString(checkQueryIsProcess,"BidProjectListUI_16", "scm-bid-formplugin", new Object[0]));
					return ;
				}
				
				
				
				// The callback id "invalid" routes the user's answer to confirmCallBack, which
				// does the further checks and opens the cancel bill.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("invalid", this);
				this.getView().showConfirm(
						ResManager.loadKDString("流标后本次立项所有业务单据都将变为流标状态，请确认是否继续？",
								"BidProjectListUI_17", "scm-bid-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			}
		} else if (StringUtils.equals(operateKey, "invalidcored")) {
			args.setCancel(true);
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if (!CollectionUtils.isEmpty(src) && src.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("流标记录不允许多选。",
								"BidProjectListUI_86", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			if (!CollectionUtils.isEmpty(src)) {
				ListSelectedRow data = src.get(0);
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setCustomParam("bidproject", data.getPrimaryKeyValue());
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				listShowParameter.setBillFormId(appId + "_projectcancel");
				this.getView().showForm(listShowParameter);
			}
		} else if (StringUtils.equals(operateKey, "submit")) {
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if (src != null && src.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("提交不允许多选。",
								"BidProjectListUI_18", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// A null selection ends the branch without cancelling, and the operation carries on as
			// normal.
			if (src == null) {
				return;
			}
			ListSelectedRow data = src.get(0);
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "bid_project");
			// This is the same global "enable" parameter at the root org that beforeBindData uses
			// to show or hide the announcement button.
			boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
			if(enable) {
				DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
				if(bidMode!=null) {
					boolean hasOpen =bidMode.getBoolean("bidopen"); //判断采购方式是否启用开标
					boolean hasPublish =bidMode.getBoolean("bidpublish"); //判断采购方式是否启用发标
					// A bid mode that has bid opening but no bid publishing cannot be submitted
					// while the parameter is on.
					if(hasOpen && !hasPublish) {
						this.getView().showTipNotification(
								ResManager.loadKDString("当前采购方式缺少发标环节，不支持线上开标。",
										"BidProjectListUI_19", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
			
			// For material-type projects, each section is scanned for entries that share both a
			// material number and a description.
			String bidType = bidProject.getString("bidtype");
			// 判断分录中 以产品编码+产品描述为联合主键，是否存在重复
			if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
				DynamicObjectCollection bidSections = bidProject.getDynamicObjectCollection("bidsection");
				boolean enableMultiSec = (Boolean)bidProject.get(FIELD_ENABLE_MULTI_SECTION);
				String HavingRepSection = "";
				Boolean isHavingWeakRep = null;
				Boolean isHavingStrongRep = null;
				// When this page-cache entry is present, the duplicate-code confirmation further
				// down is skipped.
				String agreeSubmit = this.getPageCache().get("agreeSubmit");
				// The list of seen materials starts empty for each section, so duplicates are only
				// detected within a section.
				for (DynamicObject bidsection : bidSections) {
					List<Map<String, String>> materials = new ArrayList<>(10); 
					isHavingWeakRep = Boolean.FALSE;
					isHavingStrongRep = Boolean.FALSE;
					String sectionname = bidsection.getString("sectionname");
					DynamicObjectCollection projectentrySections = bidsection.getDynamicObjectCollection("projectentry");
					for (int j = 0; j < projectentrySections.size(); j++) {
						DynamicObject purDetail = projectentrySections.get(j);
						// An entry without a material ends the check at once and does not cancel,
						// so submit continues without the remaining checks.
						if (null == purDetail.getDynamicObject("materialid")) {
							return;
						}
						String newMaterial = purDetail.getDynamicObject("materialid").get("number").toString();
						String newDescription = purDetail.getString("materialdes");
						newDescription = (newDescription == null) ? "" : newDescription;
						
						// Example: entries (M1,"a"), (M1,"b"), (M1,"a"). The second entry sets the
						// weak flag (same code, different description); the third matches the
						// first exactly, so submit is cancelled with the duplicate message.
						for (Map map : materials) {
							String oldMaterial = map.get("material").toString();
							String oldDescription = map.get("description").toString();
							if (oldMaterial.equals(newMaterial) && oldDescription.equals(newDescription)) {
								if(!enableMultiSec) {
									this.getView().showTipNotification(
											ResManager.loadKDString("存在重复的”产品编码“ +”产品描述“,不允许提交。",
													"BidProjectListUI_20", "scm-bid-formplugin", new Object[0]));
								}else {
									this.getView().showTipNotification(
											String.format(ResManager.loadKDString("%s:存在重复的”产品编码“ +”产品描述“,不允许提交。",
													"BidProjectListUI_21", "scm-bid-formplugin", new Object[0]),sectionname));
								}
								args.setCancel(true);
								return;
							}
							if (oldMaterial.equals(newMaterial) && !oldDescription.equals(newDescription)) {
								isHavingWeakRep = Boolean.TRUE;
							}
							if (oldMaterial.equals(newMaterial) && oldDescription.equals(newDescription)) {
								isHavingStrongRep = Boolean.TRUE;
							}
						}
						// Each entry is recorded only after it has been compared, so an entry is
						// never compared with itself; a null description is stored as "" to match
						// the comparison value.
						Map<String, String> material = new HashMap<>();
						String materialdes = purDetail.getString("materialdes");
						materialdes = (materialdes == null) ? "" : materialdes;
						material.put("material", purDetail.getDynamicObject("materialid").get("number").toString());
						material.put("description", materialdes);
						materials.add(material);
					}
					if(isHavingStrongRep) {
						HavingRepSection = HavingRepSection.concat(sectionname).concat("、");
					}
				}
				if(HavingRepSection.length()>0) {
					HavingRepSection = HavingRepSection.substring(0, HavingRepSection.length()-1);
				}
				// Same code with a different description only needs confirmation. Cancelling here
				// and re-running submit from confirmCallBack with the "submit" option set means
				// that on the second pass tryGetVariableValue succeeds and the dialog is not shown
				// again.
				if (isHavingWeakRep && agreeSubmit == null) {
					RefObject<String> afterConfirm = new RefObject<>();
					if (!formOperate.getOption().tryGetVariableValue("submit", afterConfirm)) {
						args.setCancel(true);
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
						this.getView().showConfirm(ResManager.loadKDString("存在重复的“产品编码 ”,请确认是否提交?",
								"BidProjectListUI_22", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.YesNo,
								ConfirmTypes.Default, confirmCallBacks);
					}
				}
			}
		}else if (StringUtils.equals(operateKey, "publishinvitation") 
				|| StringUtils.equals(operateKey, "viewinvitation")
				|| StringUtils.equals(operateKey, "undoinvitation")) {
			
			String operatorName = StringUtils.equals(operateKey, "publishinvitation")?
									ResManager.loadKDString("发布邀请函", "BidProjectListUI_23", "scm-bid-formplugin",
											new Object[0]):
									ResManager.loadKDString("查看邀请函", "BidProjectListUI_24", "scm-bid-formplugin",
											new Object[0]);	
			
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if(src != null && src.size() > 1) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%s不允许多选。",
								"BidProjectListUI_25", "scm-bid-formplugin", new Object[0]),operatorName));
				args.setCancel(true);
				return;
			}
			
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			if (sr == null) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请选择对应的行。",
										"BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			// The helpers may cancel args themselves when their own checks fail.
			Object bidProjectId = sr.getPrimaryKeyValue();
			if(StringUtils.equals(operateKey, "publishinvitation")) {
				publishInvitation(appId, bidProjectId, args);
			}else if (StringUtils.equals(operateKey, "viewinvitation")) {
				viewInvitation(appId, bidProjectId, args);
			}
		}
	}

	/**
	 * Handles the user's answer to the two dialogs raised in beforeDoOperation, told apart by
	 * callback id.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if ("submit".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 确认后带上标记重新执行提交
				OperateOption operateOption = OperateOption.create();
				// The option variable is what beforeDoOperation tests, so the re-invoked submit
				// skips the duplicate-code confirmation.
				operateOption.setVariableValue("submit", "true");
				this.getView().invokeOperation("submit", operateOption);
			}
		}
		// The invalid dialog's answer is handled here: more checks, then the cancel bill form.
		if (StringUtils.equals("invalid", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				String appId = this.getView().getFormShowParameter().getServiceAppId();
				ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
				ListSelectedRow data = listSelectedRowCollection.get(0);
				data.getFormID();
				// Only for the "bid" app, a decision whose status is not XX is scanned; a
				// non-empty purchase order number on any supplier entry of any section blocks the
				// action.
				if("bid".equals(appId)) {
					DynamicObject queryDecision = BusinessDataServiceHelper.loadSingle("bid_decision", "bidsection,supplierentry,xkpurorderbillno",
							new QFilter[] { new QFilter("bidproject", "=",  (Long) data.getPrimaryKeyValue()),
									new QFilter("billstatus", "!=", "XX") });
					if(queryDecision != null) {
						boolean flag = false;
						DynamicObjectCollection bidsections = queryDecision.getDynamicObjectCollection("bidsection");
						for (DynamicObject bidsection : bidsections) {
							DynamicObjectCollection supplierEntry = bidsection.getDynamicObjectCollection("supplierentry");
							for (int i = 0; i < supplierEntry.size(); i++) {
								DynamicObject supplierEntryRow = supplierEntry.get(i);
								String xkPurOrderBillno = supplierEntryRow.getString("xkpurorderbillno");
								// The inner break leaves the supplier loop and the flag check then
								// leaves the section loop, so the scan stops at the first order
								// number found.
								if(xkPurOrderBillno != null && !xkPurOrderBillno.isEmpty()) {
									flag = true;
									break;
								}
							}
							if(flag) {
								break;
							}
						}
						if(flag) {
							this.getView().showTipNotification(
									ResManager.loadKDString("当前招标项已生成星空采购订单，不允许进行流标操作。",
											"BidProjectListUI_26", "scm-bid-formplugin", new Object[0]));
							return;
						}
					}
				}
				// The project is reloaded from the app-specific entity, because
				// itemClick_cancelProMsg needs its bill number, status and primary key.
				DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(),
						appId + "_project");
				itemClick_cancelProMsg(appId, bidProject);
			}
		}
	}

	/**
	 * Opens the project cancel bill when the project is audited (or in status I), has no cancel
	 * bill of any status, and has no decision in one of the listed statuses. The first check that
	 * fails shows a tip and returns.
	 */
	public void itemClick_cancelProMsg(String appId, DynamicObject bidProject) {
		String billno = bidProject.getString("billno");
		String billStatus = bidProject.getString("billstatus");

		Long pkId = Long.parseLong(bidProject.getPkValue().toString());

		// Example: a project in status A is refused here, and the message shows its bill number.
		if (!BillStatusEnum.AUDITED.getVal().equals(billStatus) && !billStatus.equals("I")) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: 只有已审批的数据才允许流标。",
					"BidProjectListUI_27", "scm-bid-formplugin", new Object[0]), billno));
			return;
		}
		// The two queries together block any existing cancel bill: first one not in status C (the
		// message calls these pending), then one in status C (the message calls it already
		// audited).
		QFilter qFilter = new QFilter("bidproject", "=", pkId);
		qFilter.and("billstatus", "!=", "C");
		boolean exists = QueryServiceHelper.exists(appId + "_projectcancel", new QFilter[] { qFilter });
		if (exists) {
			this.getView().showTipNotification(ResManager.loadKDString("已有未审核或审核中的作废单，请先审核完成后再进行操作。",
					"BidProjectListUI_70", "scm-bid-formplugin", new Object[0]));
			return;
		} else {
			qFilter = new QFilter("bidproject", "=", pkId);
			qFilter.and("billstatus", "=", "C");
			exists = QueryServiceHelper.exists(appId + "_projectcancel", new QFilter[] { qFilter });
			if (exists) {
				this.getView().showTipNotification(ResManager.loadKDString("已有审核的作废单，请不要重复操作。",
						"BidProjectListUI_71", "scm-bid-formplugin", new Object[0]));
				return;
			}
		}
		// 立项作废时 判断是否已经开始进行定标环节，如果开始了那么终止
		QFilter[] decisionFilter = {
				new QFilter("bidproject", "=", pkId),
				new QFilter("billstatus", "in", new String[] { "B", "I", "C", "S", "R" }) };
		// 查询定标单
		boolean decisionFlag = QueryServiceHelper.exists(appId + "_decision",
				decisionFilter);
		// A decision in status B, I, C, S or R means the decision stage has started, so the
		// project can no longer be abandoned.
		if (decisionFlag) {
			this.getView()
			.showTipNotification(
					ResManager.loadKDString("该招标业务已进入定标环节，不允许再进行招标作废。",
							"BidProjectListUI_72", "scm-bid-formplugin", new Object[0]));
			return ;
		}else {
			// The cancel bill opens in edit status in a new tab; it gets the project only through
			// the bidProjectId custom parameter.
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId(appId + "_projectcancel");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setAppId(appId);
			showParameter.setCustomParam("bidProjectId", pkId);
			this.getView().showForm(showParameter);
			return;
		}
	}

	/**
	 * Opens the announcement list of a public-bidding project, or shows a tip when the project is
	 * not public bidding or has no announcement.
	 */
	private void itemClickCheckAnnouncement(ListSelectedRow sr) {
		Object id = sr.getPrimaryKeyValue();

		DynamicObject project = BusinessDataServiceHelper.loadSingle(id,
				FormTypeConstants.getFormConstant("project", this.getClass()));
		// A project that fails to load skips the public-bidding check instead of stopping here.
		if (project != null && !BidModeHelper.isPublicBidding(project)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("您选择的记录非公开招标，不允许查看招标公告。",
							"BidProjectListUI_35", "scm-bid-formplugin", new Object[0]));
			return;
		}

		// A null map means no announcement exists; otherwise the map is passed to the list form
		// unchanged as annomap.
		Map<String, Object> map = annocumentService.getAnnouncementPKIdMap(id, "bidproject", Boolean.FALSE);
		if (map != null) {

			BillList view = (BillList) this.getView().getControl("billlistap");
			BillEntityType entityType = (BillEntityType) view.getEntityType();
			String appId = entityType.getAppId();

			// The app id for the list form comes from the list control's entity type, not from the
			// service app id.
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setMultiSelect(false);
			showParameter.setBillFormId(appId + "_project_announcement");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

			showParameter.setCustomParam("annomap", map);
			showParameter.setCustomParam("parentType", "bidproject");
			showParameter.setCustomParam("projectPkid", id);
			showParameter.setCustomParam("pkid", id);
			String purTypeName = "";
			if (project != null) {
				DynamicObject purTypeObj = project.getDynamicObject("purtype");
				if (purTypeObj != null) {
					purTypeName = purTypeObj.getString("name");
				}
			}
			showParameter.setCustomParam("purtype", purTypeName);

			this.getView().showForm(showParameter);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("未编制招标公告，不允许查看。",
							"BidProjectListUI_36", "scm-bid-formplugin", new Object[0]));
		}

	}

	/**
	 * Opens either a new announcement or the latest unfinished one for a public-bidding, audited
	 * project, depending on a business parameter and the latest announcement's state.
	 */
	public void itemClickAnnouncementProMsg(ListSelectedRow sr) {
		Object id = sr.getPrimaryKeyValue();
		long mainOrgId = sr.getMainOrgId();
		DynamicObject project = BusinessDataServiceHelper.loadSingle(id,
				FormTypeConstants.getFormConstant("project", this.getClass()));
		// The app prefix is derived from the project's entity type id: ids starting with "rebm"
		// use rebm, and anything else uses bid.
		String entitytypeid = project.getString("entitytypeid");
		String appId = "bid";
		if(entitytypeid.startsWith("rebm")) {
			appId = "rebm";
		}
		
		// 判断采购方式是否是公开招标
		if (BidModeHelper.isPublicBidding(project)) {
			// The status comes from the selected list row rather than from the loaded project.
			if (!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("您选择的记录非已审批状态，不允许发布招标公告。",
								"BidProjectListUI_63", "scm-bid-formplugin", new Object[0]));
				return;
			}
			
			// Announcements are matched by the project id as a string and by annotype bidproject;
			// the same two filters are used to load the latest announcement below.
			QFilter filter = new QFilter("bidproject", "=", String.valueOf(id));
			QFilter filter2 = new QFilter("annotype", "=", "bidproject");
			// 判断单据里面是否已经存在一条公告
			boolean exists = QueryServiceHelper.exists(appId + "_project_announcement", new QFilter[] { filter ,filter2});
			// 从业务参数中获取是否可以多次发送招标公告参数值 ，true 可以多次发送，false不可以多次发送
			boolean multipleSendProjectAnnouncementsFlag = BidProjectAnnouncementsUtils
					.multipleSendProjectAnnouncementsFlag(appId);

			// If multiple sends are allowed, the only block is a downstream bill that has already
			// been submitted; otherwise any existing announcement blocks a new one.
			if (multipleSendProjectAnnouncementsFlag) {
				// 判断下游单据是否已经提交
				boolean sendAnnouncementsFlag = BidProjectAnnouncementsUtils.checkManyTimesSendAnnouncements(appId, (Long) id);
				if(!sendAnnouncementsFlag) {
					this.getView().showTipNotification(
							ResManager.loadKDString("下游单据已提交，不能再次发送招标公告。",
											"BidProjectListUI_73", "scm-bid-formplugin", new Object[0]));
					return;
				}
			} else {
				// This check applies only when the business parameter allows a single send.
				if (exists) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已有一条公告，请不要再次发布。",
											"BidProjectListUI_74", "scm-bid-formplugin", new Object[0]));
					return;
				} 
			}
			
			//判断是否存在历史公告，一个单据存在一条公告和多条公告时都需要做处理
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId(appId + "_project_announcement");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			//拿到当前最新的公告
			DynamicObject[] projectAnnouncementArray = BusinessDataServiceHelper.load(appId + "_project_announcement",
					"billstatus,publishstatus",
					new QFilter[] { filter ,filter2}, "createtime desc");
			// Announcements are loaded newest first by create time, so index 0 is the latest.
			if (projectAnnouncementArray != null && projectAnnouncementArray.length > 0) {
				DynamicObject lastProjectAnnouncement = projectAnnouncementArray[0];
				String lastBillStatus = lastProjectAnnouncement.getString("billstatus");
				String lastPublishstatus = lastProjectAnnouncement.getString("publishstatus");
				//处于作废或者已审核已发布的展示新增公告单
				if(BillStatusEnum.INVALIDXX.getVal().equals(lastBillStatus) || (( BillStatusEnum.AUDITED.getVal().equals(lastBillStatus))&&"L".equals(lastPublishstatus))) {
					showParameter.setStatus(OperationStatus.ADDNEW);
					showParameter.setCustomParam("pkid", id);
					showParameter.setCustomParam("mainOrgId", mainOrgId);
					showParameter.setCustomParam("parentType", "bidproject");
				}else {//否则展示当前已存的单据供提交和修改
					showParameter.setPkId(lastProjectAnnouncement.getPkValue()); // 招标公告id
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCustomParam("parentType", "bidproject");
					showParameter.setCustomParam("pkid", id);
					showParameter.setCustomParam("mainOrgId", mainOrgId);
				}
			}else {
				//不存在的话新增一张
				showParameter.setStatus(OperationStatus.ADDNEW);
				// With no announcement yet, a new bill receives the same three custom parameters
				// as in the other cases.
				showParameter.setCustomParam("parentType", "bidproject");
				showParameter.setCustomParam("pkid", id);
				showParameter.setCustomParam("mainOrgId", mainOrgId);
			}
			// The caption is set in all three cases, just before the form is shown.
			showParameter.setCaption(ResManager.loadKDString("招标公告", "BidProjectListUI_37", "scm-bid-formplugin",
					new Object[0]));
			this.getView().showForm(showParameter);
			
		} else {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("您选择的记录非公开招标，不允许发布招标公告。",
									"BidProjectListUI_39", "scm-bid-formplugin", new Object[0]));
		}
	}

	/**
	 * 操作执行完成后，拦截事件插件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Runs after the framework operation; a failed result returns early, so the follow-up
		// actions below run only after success.
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();

		BillList view = (BillList) this.getView().getControl("billlistap");
		BillEntityType entityType = (BillEntityType) view.getEntityType();
		String appId = entityType.getAppId();
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		// A null result does not count as a failure here and goes through to the branches below.
		if (opResult != null && !opResult.isSuccess()) {
			return;
		}

		// Deleting the announcements of the unaudited projects lets a new announcement be
		// published after the project is audited again.
		if (StringUtils.equals(operateKey, "unaudit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
			if (rows != null && rows.size() > 0) {
				for (ListSelectedRow row : rows) {
					Object pkvalue = row.getPrimaryKeyValue();

					// 删除立项对应的招标公告，允许再次发布公告
					annocumentService.deleteAnnouncementByProId(pkvalue, "bidproject");
				}
			}
		} else if (StringUtils.equals(operateKey, "adjustprojects")) {
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if (src != null && src.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("立项信息调整不允许多选。",
								"BidProjectListUI_40", "scm-bid-formplugin", new Object[0]));
				return;
			}
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			if (sr != null) {
				itemClick_adjustProMsg(sr, appId);
			} else {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请选择对应的行。",
										"BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
			}
			return;
		} else if (StringUtils.equals(operateKey, "addnewannouncement")) {
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			itemClickAnnouncementProMsg(sr);
		} else if (StringUtils.equals(operateKey, "revokeannouncement")) {
		} else if (StringUtils.equals(operateKey, "checkannouncement")) {
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			itemClickCheckAnnouncement(sr);
		} else if (StringUtils.equals(operateKey, "record")) {
			ListSelectedRowCollection src = ((IListView) getView()).getSelectedRows();
			if (src != null && src.size() > 1) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("调整记录不允许多选。",
										"BidProjectListUI_41", "scm-bid-formplugin", new Object[0]));
				return;
			}
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			if (sr != null) {
				// 获取对应行的原始单据的data ，获取projectid
				Object openKeyValue = sr.getPrimaryKeyValue();
				// 业务实体：bid_project
				DynamicObject project = BusinessDataServiceHelper.loadSingle(openKeyValue, "bid_project");
				// Adjustment records are matched by projectid here, not by name as in the unaudit
				// and adjustment checks.
				long projectid = project.getLong("id");
				QFilter filter = new QFilter("projectid", "=", projectid);
				DynamicObjectCollection adjustmentrecordColl = QueryServiceHelper
						.query(appId + "_adjustmentrecord", "id", filter.toArray());
				if (adjustmentrecordColl.size() > 0) {
					ListShowParameter listShowParameter = new ListShowParameter();
					listShowParameter.setCustomParam("projectid", projectid);
					listShowParameter.setMultiSelect(false);
					listShowParameter.setHasRight(true);
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					listShowParameter.setBillFormId(appId + "_adjustmentrecord");
					this.getView().showForm(listShowParameter);
				} else {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("暂无调整记录", "BidProjectListUI_42",
											"scm-bid-formplugin", new Object[0]));

				}
			} else {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请选择对应的行。",
										"BidProjectListUI_8", "scm-bid-formplugin", new Object[0]));
				return;
			}
		}
	}

	/**
	 * 打开单据之前事件
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Only for copy does the new bill receive the id of the row being copied, as
		// sourceProjectId.
		super.beforeShowBill(e);
		Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
		if (isCopy != null && isCopy) {
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			Object id = sr.getPrimaryKeyValue();
			// 复制时传递源立项ID
			e.getParameter().setCustomParam("sourceProjectId", id);
		}
	}

	/**
	 * Opens the project adjustment form for an audited (or status I) project, after checking in
	 * turn: a code rule exists, no pending adjustment record, no decision started, no unfinished
	 * transfer.
	 */
	private void itemClick_adjustProMsg(ListSelectedRow sr, String appId) {
		// 判断是否为已审批的数据
		// 判断当前单据是否为调整中的数据

		if (!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())
				&& !sr.getBillStatus().equals("I")) {
			this.getView().showTipNotification(String.format(ResManager
					.loadKDString("%s: 只有已审批的数据才允许做立项调整。", "BidProjectListUI_43",
							"scm-bid-formplugin", new Object[0]),sr.getBillNo()));
			return;
		}

		// 判断调整记录是否配置了编码规则
		MainEntityType receiverbill = EntityMetadataCache
				.getDataEntityType(appId + "_adjustmentrecord");
		// An empty, unsaved record of the adjustment entity is used only to ask the code rule
		// service for a number; a null number means no code rule is set up.
		DynamicObject bill = new DynamicObject(receiverbill);
		String billno = CodeRuleServiceHelper.getNumber(appId + "_adjustmentrecord", bill,
				null);
		if (billno == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("调整记录未配置编码规则,请先配置。",
							"BidProjectListUI_75", "scm-bid-formplugin", new Object[0]));
			return;
		}
		Long id = (Long) sr.getPrimaryKeyValue();
		// 业务实体：bid_project
		DynamicObject project = BusinessDataServiceHelper.loadSingle(id, appId + "_project");
		String name = project.getString("name");
		// 判断是否有未审核的调整单
		QFilter qFilter = new QFilter("name", "=", name);
		qFilter.and("billstatus", "!=", "C");
		DynamicObjectCollection adjustmentrecord = QueryServiceHelper
				.query(appId + "_adjustmentrecord", "id", qFilter.toArray());
		if (adjustmentrecord.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("已有未审核的立项调整单，请先提交审核。",
					"BidProjectListUI_76", "scm-bid-formplugin", new Object[0]));
			return;
		}
		
        // 立项调整时 判断是否已经开始进行定标环节，如果开始了那么终止
        QFilter[] decisionFilter = {
                new QFilter("bidproject", "=", id),
                new QFilter("billstatus", "in", new String[] { "B", "I", "C", "S", "R" }) };
        // 查询定标单
        boolean decisionFlag = QueryServiceHelper.exists(appId + "_decision",
                decisionFilter);
        // Uses the same decision statuses as the abandon check, so both actions are blocked at the
        // same stage.
        if (decisionFlag) {
            this.getView()
            .showTipNotification(
                    ResManager.loadKDString("该招标业务已进入定标环节，不允许再进行立项调整。",
                            "BidProjectListUI_77", "scm-bid-formplugin", new Object[0]));
            return ;
        }
		
        // 判断是否存在未完成的转办
        boolean hasUnfinishedbidTransfer = BidTransferUtil.isHasUnfinishedbidTransfer(id, appId);
        
        // A project that is still in an unfinished transfer cannot be adjusted.
        if (hasUnfinishedbidTransfer) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("该招标数据正在转办中，无法进行立项调整。",
                            "BidProjectListUI_65", "scm-bid-formplugin", new Object[0]));
            return;
        }
		
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(appId + "_projectadjust");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        // The adjustment form is opened in edit status with the project's own id as its primary
        // key.
        showParameter.setPkId(id);
        this.getView().showForm(showParameter);

	}

	/**
	 * Clicks on the current-step column open the process form in place of the default bill.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancelling the event stops the framework from opening the bill for this link.
		if (StringUtils.equals(KEY_CURRENTSTEP, args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			ListSelectedRow sr = ((IListView) getView()).getCurrentSelectedRowInfo();
			Object id = sr.getPrimaryKeyValue();
			FormShowParameter showParameter = new FormShowParameter();
			// getOpenFormId returns a fixed bid_ form id here, whatever the app id is.
			showParameter.setFormId(getOpenFormId("projectprocess"));
			showParameter.setCustomParam("bidProjectId", id);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		}
	}
	
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	}

	/**
	 * Narrows the list by org (owning or entrusted org) and, for non-admin users, by permitted
	 * project ids, and logs start and end times.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// The framework is called once here and again at the end, after the filter list has been
		// changed.
		super.setFilter(e);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BizLog.log(ResManager.loadKDString("开始时间", "BidProjectListUI_78", "scm-bid-formplugin", new Object[0])
				+ df.format(new Date()));
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();

		QFilter q = null;
		QFilter q1 = null;
		QFilter q2 = null;
		boolean isOrg = false;
		List<QFilter> qFilters = e.getQFilters();
		if (qFilters != null) {
			// 将按组织名称过滤转换为按组织或委托组织过滤
			Optional<QFilter> of = qFilters.stream().filter(filter -> "org.name".equals(filter.getProperty()))
					.findFirst();
			// A filter on org.name is taken out and replaced by an org-id condition that also
			// matches the entrusted org.
			if (of.isPresent()) {
				isOrg = true;
				QFilter f = of.get();
				qFilters.remove(f);

				// Org names are resolved to ids with the original filter's operator and value.
				// Example: name like "East" that matches org ids {1, 2} gives (org in {1,2}) or
				// (entrustmentorgunit in {1,2}).
				DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
						new QFilter[] { new QFilter("name", f.getCP(), f.getValue()) });
				Set<?> orgIds = orgs.stream().map(org -> org.get("id")).collect(Collectors.toSet());
				f.getCP();
				q1 = new QFilter("org", "in", orgIds);
				q2 = new QFilter("entrustmentorgunit", "in", orgIds);
				q = q1.or(q2);
			}
		}

		// orgId stays -1 when an org.name filter was used, so the selected main orgs are then
		// ignored and q keeps the name-based condition.
		long orgId = -1L;
		List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
		if(orgIds!=null && orgIds.size()!=0) {
			if(!isOrg) 
				orgId = orgIds.get(0);
		}
		// With main orgs selected, every selected id matches either the owning or the entrusted
		// org, not just the first one.
		if (orgId != -1L) {
			q = new QFilter("org", "in", orgIds).or(new QFilter("entrustmentorgunit", "in", orgIds));
		}
		if (q != null) {
			if (qFilters != null) {
				qFilters.add(q);
			}
		}
		String appId = this.getView().getFormShowParameter().getServiceAppId();
		// Admins see every project; other users get an id-in filter built from the project
		// service's string ids, and each id is parsed as a long.
		boolean isAdmin = CommonUtil.isBidAdmin(appId, context.getCurrUserId());
		if (!isAdmin) {
			if (qFilters != null) {
				Set<String> bidProIds = projectService.generatorPermissionFilter(userId, "01");
				List<Long> collect = bidProIds.stream().map(item -> {
					return Long.parseLong(item);
				}).collect(Collectors.toList());

				qFilters.add(new QFilter("id", "in", collect));
			}
		}
		// The base-data filter is built for orgId, which is -1 when no single main org was picked;
		// it is added only when non-null.
		QFilter qfilter = new BaseDataServiceHelper().getBaseDataFilter(
				FormTypeConstants.getFormConstant("project", this.getClass()), orgId);
		if (qfilter == null) {
		} else {
			if (qFilters != null)
				qFilters.add(qfilter);
		}

		// The main-org filter is cleared because the org-or-entrusted condition above takes its
		// place.
		e.setMainOrgQFilter(null);
		super.setFilter(e);
		
		BizLog.log(ResManager.loadKDString("结束时间", "BidProjectListUI_79", "scm-bid-formplugin", new Object[0]) + df.format(new Date()));
	}
	
	/**
     * 列表创建数据源之前
     */
    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        // Wraps the data provider so that each page load refreshes the stored purchase project
        // summary of the rows shown.
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int end) {
                // An empty page is returned at once, with no load and no save.
                DynamicObjectCollection rows = super.getData(start, end);
                if (rows.isEmpty()) {
                    return rows;
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                BizLog.log(ResManager.loadKDString("列表开始时间", "BidProjectListUI_80", "scm-bid-formplugin", new Object[0])
                        + df.format(new Date()));
                List<Long> ids = new ArrayList<>();
                for (DynamicObject row : rows) {
                    ids.add(row.getLong("id"));
                }
                // Loads the full projects of the page's ids from bid_project, with sections and
                // entries, in one query.
                DynamicObject[] projects = BusinessDataServiceHelper.load("bid_project",
                        "id,purprojectset,bidsection,bidsection.sectionname,bidsection.projectentry,projectentry.purentryproject",
                        new QFilter[] { new QFilter("id", "in", ids) });
                for (DynamicObject row : rows) {
                    for (DynamicObject obj : projects) {
                        // 初始化行和数据库数据比较
                        // 匹配当前行和后台数据
                        if (row.getPkValue().toString().equals(obj.getPkValue().toString())) {
                            // Example: entries with purchase projects P1, P2, P1 and one with none
                            // give "P1,P2"; only distinct, non-null full names are joined with
                            // commas.
                            String purProjectSet = obj.getDynamicObjectCollection("bidsection").stream().flatMap(
                                    section -> section.getDynamicObjectCollection("projectentry").stream())
                                    .map(purDetail -> purDetail.getDynamicObject("purentryproject"))
                                    .filter(purProject -> purProject != null)
                                    .map(purProject -> purProject.getString("fullname")).distinct()
                                    .collect(Collectors.joining(","));
                            String before = (String) row.get("purprojectset");
                            // A project with no purchase projects gives "", which differs from a
                            // stored null and so is written.
                            if(!purProjectSet.equals(before)) {
                                // 与原值不同时更新
                                if(purProjectSet != null && purProjectSet.length() > 1999) {
                                    // 截取前1999个字符，用于保存
                                    purProjectSet = purProjectSet.substring(0, 1999);
                                }
                                // The value is cut to 1999 characters and set on both the
                                // displayed row and the loaded object. All loaded projects are
                                // then saved together after the loop, so the stored value is
                                // updated as the list is read.
                                row.set("purprojectset", purProjectSet);
                                obj.set("purprojectset", purProjectSet);
                            } 
                        }

                    }
                }
                // 保存更新后的采购项目集合
                SaveServiceHelper.save(projects);
                BizLog.log(ResManager.loadKDString("列表结束时间", "BidProjectListUI_81", "scm-bid-formplugin", new Object[0])
                        + df.format(new Date()));
                return rows;
            }
        });
    }

	/**
	 * Maps a form type key to a fixed form id; an unknown key returns null.
	 */
	public String getOpenFormId(String formType) {
		switch (formType) {
		case ITEM_ADJUSTPROMSG: {
			return "bid_adjustpromsg";
		}
		case "projectprocess": {
			return "bid_projectprocess";
		}
		case "announcement": {
			return "bid_project_announcement";
		}
		case "announcement_preview": {
			return "bid_announcement_preview";
		}
		default:
			return null;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Shows or hides the announcement button from the global "enable" parameter at the root
		// org, before data is bound.
		super.beforeBindData(e);
		
		BillList view = (BillList) this.getView().getControl("billlistap");
		BillEntityType entityType = (BillEntityType) view.getEntityType();
		String appId = entityType.getAppId();
		
		//获取是否启用招标公告的全局业务参数，若不启用，隐藏对应按钮
		boolean enable=SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		if(!enable) {
			this.getView().setVisible(Boolean.FALSE, new String[]{ "releaseannouncement" });
		}else {
			this.getView().setVisible(Boolean.TRUE, new String[]{ "releaseannouncement" });
		}
	}
	
	/**
	 * Publishes an invitation: project checks first, then permission, then a check for unfinished
	 * invitations, and only then the form.
	 */
	protected void publishInvitation(String appId, Object bidProjectId, BeforeDoOperationEventArgs args) {
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, appId + "_project");
		// checkBeforePubInvitation has already shown the tip and cancelled args when it returns
		// false.
		if(!checkBeforePubInvitation(bidProject, args)) {
			return;
		}
		
		// The permission org is the first selected main org, or -1 when none is selected.
		long orgId = -1L;
		List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
		if(orgIds!=null && orgIds.size()!=0) {
			orgId = orgIds.get(0);
		}
		boolean hasPermission = PermissionHepler.checkPermission("QXX0125", orgId, appId,
				appId+"_supplierinvitation");

		if (!hasPermission) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("没有邀请函发布的功能权限。",
									"BidProjectListUI_66", "scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// Any invitation of the project whose status is neither XX nor X counts as unfinished and
		// blocks publishing.
		QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
		QFilter statusFilter = new QFilter("status", "not in", new String[] {
				"XX", "X"
		});
		DynamicObjectCollection invitationColl = QueryServiceHelper.query("bid_invitation",
				"id,status,releasestatus",
				new QFilter[] { qFilter,statusFilter },
				"createtime desc");
		if (invitationColl != null && invitationColl.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("存在未处理的邀请函，请处理完成后再进行操作。",
					"BidProjectListUI_67", "scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}else {
			showInvitationForm(appId, bidProjectId);
		}
	}
	
	/**
	 * Opens the invitation list for the project once the view permission on the supplier
	 * invitation form is confirmed.
	 */
	protected void viewInvitation(String appId, Object bidProjectId, BeforeDoOperationEventArgs args) {
		long orgId = -1L;
		List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
		if(orgIds!=null && orgIds.size()!=0) {
			orgId = orgIds.get(0);
		}
		boolean hasPermission = PermissionHepler.checkPermission("BIDINVITE002", orgId, appId,
				appId+"_supplierinvitation");

		if (!hasPermission) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("没有查看邀请函的功能权限。",
									"BidProjectListUI_68", "scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		
		// The list receives the project id as bidProjectPk and opens single-select in a new tab.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setCustomParam("bidProjectPk",bidProjectId);
		listShowParameter.setBillFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
		listShowParameter.setHasRight(true);
		listShowParameter.setMultiSelect(false);
		listShowParameter.setCaption(ResManager.loadKDString("邀请函列表", "BidProjectListUI_51",
				"scm-bid-formplugin", new Object[0]));
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(listShowParameter);
	}
	
	/**
	 * 发送邀请函前置校验
	 * 1、立项单据状态必须为已审核
	 * 2、采购方式必须为非公开招标
	 * 3、必须勾选供应商邀请
	 * 4、检查是否已发生后续业务
	 * 5、必须存在待邀请的供应商
	 */
	protected boolean checkBeforePubInvitation(DynamicObject bidProject, BeforeDoOperationEventArgs args) {
		// Each failed check shows its tip, cancels args and returns false, so the caller only has
		// to stop.
		String billStatus = bidProject.getString("billstatus");
		boolean isOpenTender = false;
		DynamicObject bidModel = bidProject.getDynamicObject("bidmode");
		// A project with no bid mode counts as not public bidding.
		if (null != bidModel) {
			isOpenTender = BidModeHelper.isPublicBidding(bidProject);
		}
		if(isOpenTender||!BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString("仅针对已审核且非公开招标的立项发送邀请函。",
					"BidProjectListUI_82", "scm-bid-formplugin", new Object[0]));
			args.setCancel(true);
			return false;
		}else {
			boolean isSupplierInvitation = bidProject.getBoolean("supplierinvitation");
			if(!isSupplierInvitation) {
				this.getView().showTipNotification(ResManager.loadKDString("该招标立项无入围环节，不需要发送邀请函。",
						"BidProjectListUI_83", "scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return false;
			}else {
				// checkNextStepUnStarted is false once a later step of the project has begun.
				boolean checkNextStepUnStarted = new BidProjectServiceImpl().checkNextStepUnStarted(bidProject, BidStepEnum.BidProject);
				
				if(!checkNextStepUnStarted) {
					this.getView().showTipNotification(ResManager.loadKDString("当前记录已发生后续业务，不允许发送邀请函。",
							"BidProjectListUI_84", "scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return false;
				}else {
					// At least one supplier entry in any roll section must still be in status
					// UNSEND; the inner break ends only the current section's loop.
					boolean isNeedSend = false;
					DynamicObjectCollection sectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
					for(DynamicObject sectionEntry: sectionEntryColl) {
						DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
						for(DynamicObject supplierEntry: supplierEntryColl) {
							String invitationStatus = supplierEntry.getString("invitationstatus");
							if("UNSEND".equals(invitationStatus)) {
								isNeedSend = true;
								break;
							}
						}
					}
					if(!isNeedSend) {
						this.getView().showTipNotification(ResManager.loadKDString("无待邀请的供应商，不允许发送邀请函。",
								"BidProjectListUI_85", "scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Opens the invitation bill: the newest invitation in status A is reopened for editing, and
	 * otherwise a new one is created.
	 */
	protected void showInvitationForm(String appId, Object bidProjectId) {
			Object invitationId = null;
			QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
			QFilter statusFilter = new QFilter("status", "=", "A");
			DynamicObject[] invitationCol = BusinessDataServiceHelper.load(
					appId+ "_invitation", "id,status",
					new QFilter[] { qFilter,statusFilter },
					"createtime desc");

			// Invitations are loaded newest first by create time, so element 0 is the one reused.
			if (invitationCol != null && invitationCol.length > 0) {
				invitationId = invitationCol[0].get("id");
			}

			BillShowParameter showParameter = new BillShowParameter(); // 打开页面参数
			showParameter.setFormId(FormTypeConstants.getFormConstant("invitation", this.getClass()));
			OpenStyle openStyle = new OpenStyle();
			openStyle.setShowType(ShowType.MainNewTabPage);
			showParameter.setOpenStyle(openStyle);
			showParameter.setCustomParam("bidProjectId", bidProjectId );
			showParameter.setPkId(invitationId);
			showParameter.setCaption(ResManager.loadKDString("邀请函发布", "BidProjectListUI_59",
					"scm-bid-formplugin", new Object[0]));
			// The status follows invitationId, so a null primary key always goes with add-new
			// status.
			showParameter.setStatus(invitationId==null?OperationStatus.ADDNEW:OperationStatus.EDIT);
			// The close callback id publishInvitation is returned to this plugin when the
			// invitation form closes.
			CloseCallBack closeCallBack = new CloseCallBack(this,"publishInvitation");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
	}
}
