/*
 * When a bid project opens technical and commercial bids separately, this form plugin fills four
 * extra step panels (technical and commercial opening, technical and commercial evaluation) with
 * each step's status icon, planned and real times, and durations, and opens a step's bill when its
 * image is clicked. beforeBindData calls bindSeparateOpenLineData, which runs
 * setLinePanelValueByBusiness once per step code. Each run loads that step's bills, works out the
 * planned time, delay and status into a per-step map, and bindData writes that map to the
 * controls. afterBindData shows or hides the panels using the same admin and permission test.
 * click routes each image to a validator, then to showBillByEditPermission.
 */
package kd.scm.bid.formplugin.bill;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.formplugin.bill.util.BidProjectProcessUtil;

/**
 * Control keys are built by joining a prefix ("image", "status", "plantime", "realtime", "jdtime",
 * "bztime", "sptime", "panel") with a step suffix taken from bussinessStepMap, so form layouts
 * must use exactly these key names.
 */
public class BidSubProjectProcessUI extends BidProjectProcessUI {


	/**
	 * Maps the step codes "11" to "14" to the control-key suffixes of their panels; it is the only
	 * state shared across the methods and is read when filling data, when setting visibility and
	 * when naming images.
	 */
	private static final Map<String, String> bussinessStepMap = new HashMap<>(16);
	static {
		bussinessStepMap.put("11", "4jskb");
		bussinessStepMap.put("12", "4swkb");
		bussinessStepMap.put("13", "4jspb");
		bussinessStepMap.put("14", "4swpb");

	}
	public String bidAdminRoleId() {
		return "/FFXFSRKI73+";
	}

	/**
	 * Each step image is registered as a button so its clicks reach click(); the four keys must
	 * match the cases handled there.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		String image = "image";
		Button imageJSKBBtn = (Button)this.getControl(image + "4jskb");
		imageJSKBBtn.addClickListener(this);
		Button imageSWKBBtn = (Button)this.getControl(image + "4swkb");
		imageSWKBBtn.addClickListener(this);
		Button imageJSPBBtn = (Button)this.getControl(image + "4jspb");
		imageJSPBBtn.addClickListener(this);
		Button imageSWPBBtn = (Button)this.getControl(image + "4swpb");
		imageSWPBBtn.addClickListener(this);
	}

	/**
	 * The base class binds its own data first; the separate-open panels are filled afterwards, and
	 * their visibility is set later in afterBindData.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.bindSeparateOpenLineData();
	}

	/**
	 * Exits without changes when the form was opened without a bidProjectId parameter or when the
	 * project does not open bids separately, so the extra panels keep whatever the base class left
	 * in them.
	 */
	protected void bindSeparateOpenLineData() {
		Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
		if (projectId == null){
			return;
		}
		DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants.getFormConstant("project", this.getClass()));
		boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
		if (!separateOpen) {
			return;
		}
		// The permission set is computed before the admin check but is only read on the non-admin
		// path.
		Set<String> hasPermEntityBillSet = BidProjectProcessUtil.hasPermissionEntityBill(bidProjectData);
		// The application id is the part of the project's entity type id before the first
		// underscore; for example "ab_cd" gives "ab".
		String appId = bidProjectData.getString("entitytypeid").split("_")[0];
		boolean isAdmin = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
		// Admins get the panels for every enabled stage, opening ("11", "12") when the project's
		// bidopen flag is set and evaluation ("13", "14") when bidevaluation is set, no matter
		// what the permission set holds.
		if (isAdmin) {//管理员有两个环节权限
			if (bidProjectData.getBoolean("bidopen")){
				//开标环节
				Arrays.asList("11", "12").forEach(value -> this.setLinePanelValueByBusiness(value, bidProjectData));
			}
			if (bidProjectData.getBoolean("bidevaluation")){
				//评标环节
				Arrays.asList("13", "14").forEach(value -> this.setLinePanelValueByBusiness(value, bidProjectData));
			}
			return;
		}
		// A user with no permitted step bills gets no panel data; otherwise every code in the set
		// is filled, one panel per code.
		if (hasPermEntityBillSet.size() == 0) {
			return;
		}
		hasPermEntityBillSet
				.forEach(value -> this.setLinePanelValueByBusiness(value, bidProjectData));


	}

	/**
	 * <p>根据业务标识码填充环节面板数据</p>
	 *
	 * @param value 业务标识码
	 */
	protected void setLinePanelValueByBusiness(String value,
											   DynamicObject bidProject) {
		// The codes "13t" and "14s" are skipped before any query is made, so they never reach
		// bindData.
		if ("13t".equals(value) || "14s".equals(value)) {
			return;
		}
		// Opening bills are the default form; the switch changes it to the evaluation form for
		// "13" and "14". For any other code the type stays null and only the project filter is
		// applied.
		String formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
		List<QFilter> qFilterList = new ArrayList<>(16);
		qFilterList.add(new QFilter("bidproject", "=", bidProject.getPkValue()));
		String type = null;
		switch (value) {
			case "11":
				formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
				qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
				type = BidOpenTypeEnum.TECHNICAL.getValue();
				break;
			case "12":
				formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
				qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
				type = BidOpenTypeEnum.BUSSINESS.getValue();
				break;
			case "13":
				formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
				qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
				type = BidOpenTypeEnum.TECHNICAL.getValue();
				break;
			case "14":
				formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
				qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
				type = BidOpenTypeEnum.BUSSINESS.getValue();
				break;
			default:
				break;
		}
		// Every bill of this project and type is loaded with just the fields that
		// getQueryFieldsByFormId lists for the form.
		DynamicObject[] datas = this.loadBillDatasByNameAndFilter(formId, qFilterList);
		Map<String, Object> dataMap = new HashMap<>(16);
		// The planned time must be in the map before the delay check below reads it back.
		this.putPlanTimeByFormIdAndType(formId, type, bidProject, dataMap);
		Date now = new Date();
		Object planTime = dataMap.get("plantime");
		// This first delay flag is measured against the current time; the completed branches later
		// measure it again against the real finish date.
		boolean isDelay = this.juageDelay(planTime, now);
		// With no bills, or only bills in status "D", "XX" or "X", the step shows "未开始" (not
		// started), with a delayed or on-time icon chosen by the planned time.
		if (datas == null || datas.length == 0) {
			dataMap.put("status", ResManager.loadKDString("未开始", "BidSubProjectProcessUI_5", "scm-bid-formplugin", new Object[0]));
			dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_notstart.png" : "icons/pc/state/notdelay_notstart.png");
		} else {
			Optional<DynamicObject> any = Arrays.stream(datas).filter(data -> !Arrays.asList("D", "XX", "X").contains(data.getString("billstatus"))).findAny();
			if (any.isPresent()) {
				// The form is chosen by suffix, so "bidopen" forms get opening rules and all
				// others get evaluation rules.
				if (formId.endsWith("bidopen")) {
					this.getBidOpenDataMap(datas, dataMap, isDelay);
				} else {
					this.getBidEvaluationDataMap(datas, dataMap, isDelay);
				}
			} else {
				dataMap.put("status", ResManager.loadKDString("未开始", "BidSubProjectProcessUI_5", "scm-bid-formplugin", new Object[0]));
				dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_notstart.png" : "icons/pc/state/notdelay_notstart.png");
			}
		}

		// The image name comes from the step code, and bindData uses it as the suffix of every
		// control key for this panel.
		dataMap.put("imagename", bussinessStepMap.get(value));
		this.bindData(dataMap);
	}

	/**
	 * <p>判断是否延期</p>
	 *
	 * @param now 当前时间
	 * @return boolean
	 */
	protected boolean juageDelay(Object planTime, Date now) {
		// A missing planned time never counts as a delay. For example, a plan of 09:00 checked
		// against 10:00 is delayed, and the same plan checked against 08:00 is not.
		if (planTime == null) {
			return false;
		} else {
			return ((Date) planTime).before(now);
		}

	}

	/**
	 * <p>设置计划时间</p>
	 */
	protected void putPlanTimeByFormIdAndType(String formId, String type, DynamicObject bidProject,
											  Map<String, Object> dataMap) {
		String dateField = null;
		// For opening bills a technical type reads techopenbidtime and any other type reads
		// busopenbidtime; evaluation forms choose between busopenbidtime and bidevaluationdate by
		// the same type test.
		if (formId.endsWith("bidopen")) {
			dateField = BidOpenTypeEnum.TECHNICAL.getValue().equalsIgnoreCase(type) ? "techopenbidtime" : "busopenbidtime";
		} else {
			dateField = BidOpenTypeEnum.TECHNICAL.getValue().equalsIgnoreCase(type) ? "busopenbidtime" : "bidevaluationdate";
		}
		dataMap.put("plantime", bidProject.getDate(dateField));
	}

	protected void bindData(Map<String, Object> dataMap) {
		Object typeName = dataMap.get("imagename");
		// The image, the status label and the three duration labels are always set. The plan and
		// real labels are only written when a value exists, so otherwise they keep their previous
		// text.
		Image image = (Image)this.getControl("image" + typeName);
		image.setUrl((String)dataMap.get("imageurl"));
		Label status = (Label)this.getControl("status" + typeName);
		status.setText((String)dataMap.get("status"));
		Label planTime = (Label)this.getControl("plantime" + typeName);
		if (dataMap.get("plantime") != null) {
			// The planned time is a Date formatted here, while the real time is already a string
			// formatted by getBidOpenDataMap or getBidEvaluationDataMap.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			planTime.setText(String.format(ResManager.loadKDString("计划时间：%s", "BidSubProjectProcessUI_6", "scm-bid-formplugin", new Object[0]), simpleDateFormat.format(dataMap.get("plantime"))));
		}

		Label realTime = (Label)this.getControl("realtime" + typeName);
		if (dataMap.get("realtime") != null) {
			realTime.setText(String.format(ResManager.loadKDString("实际时间：%s", "BidSubProjectProcessUI_7", "scm-bid-formplugin", new Object[0]), dataMap.get("realtime")));
		}
		Label nodeTime = (Label)this.getControl("jdtime" + typeName);
		// Durations are totals in milliseconds; formatLongToTime turns a missing or zero total
		// into a single space.
		nodeTime.setText(String.format(ResManager.loadKDString("节点时长：%s", "BidSubProjectProcessUI_8", "scm-bid-formplugin", new Object[0]), this.formatLongToTime(dataMap.get("nodetime"))));
		Label bzTime = (Label)this.getControl("bztime" + typeName);
		bzTime.setText(String.format(ResManager.loadKDString("编制时长：%s", "BidSubProjectProcessUI_9", "scm-bid-formplugin", new Object[0]), this.formatLongToTime(dataMap.get("biztime"))));
		Label auditTime = (Label)this.getControl("sptime" + typeName);
		auditTime.setText(String.format(ResManager.loadKDString("审批时长：%s", "BidSubProjectProcessUI_10", "scm-bid-formplugin", new Object[0]), this.formatLongToTime(dataMap.get("audittime"))));
	}

	/**
	 * <p>long转换为时间字符串</p>
	 *
	 * @param longTime 毫秒时间
	 * @return java.lang.String
	 */
	protected String formatLongToTime(Object longTime) {
		// A null or zero value gives a single space so the label shows no time.
		if (longTime != null && (Long)longTime != 0L) {
			long time = (Long)longTime;
			DecimalFormat decimalFormat = new DecimalFormat("00");
			// Hours are not capped at 24. For example, 3,725,000 ms gives 1 hour, (3,725,000 −
			// 3,600,000) / 60,000 = 2 minutes, and 3,725 − 3,600 − 120 = 5 seconds, so the result
			// is "01:02:05".
			long hours = time / 3600000L;
			long minutes = (time - hours * 3600000L) / 60000L;
			long seconds = time / 1000L - hours * 60L * 60L - minutes * 60L;
			return decimalFormat.format(hours) + ":" + decimalFormat.format(minutes) + ":" + decimalFormat.format(seconds);
		} else {
			return " ";
		}
	}

	/**
	 * <p>根据评标单数组中的数据，返回评标所需的数据</p>
	 *
	 * @param datas   评标单数据
	 * @param dataMap 基础数据
	 * @param isDelay 是否延期
	 */
	protected void getBidEvaluationDataMap(DynamicObject[] datas, Map<String, Object> dataMap, boolean isDelay) {
		// An evaluation counts as finished when any of its bills has status "C". Finished or late
		// is then judged from that bill's auditdate instead of the current time.
		Optional<DynamicObject> any = Arrays.stream(datas).filter(data -> "C".equals(data.getString("billstatus"))).findAny();
		if (any.isPresent()) {
			DynamicObject evaluation = any.get();
			Date evaluationDate = evaluation.getDate("auditdate");
			// The reassigned flag also feeds putNodeStatus below, though that call is skipped once
			// the status has been set here.
			isDelay = this.juageDelay(dataMap.get("plantime"), evaluationDate);
			dataMap.put("status", ResManager.loadKDString("已完成", "BidSubProjectProcessUI_11", "scm-bid-formplugin", new Object[0]));
			dataMap.put("imageurl", "icons/pc/state/" + (isDelay ? "delay_finish.png" : "success_28_28.png"));
		}

		SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// The loop goes over every loaded bill, including ones in "D", "XX" or "X" whenever at
		// least one other bill passed the filter in setLinePanelValueByBusiness.
		for (DynamicObject data : datas) {
			// Once a status is in the map it stays: the first bill that putNodeStatus can classify
			// sets it, and later bills leave it alone.
			if (!dataMap.containsKey("status")) {
				this.putNodeStatus(data, dataMap, isDelay);
			}

			String billStatus = data.getString("billstatus");
			// If several bills are finished, the last one in array order supplies the real time
			// shown.
			if ("C".equals(billStatus)) {
				Date realEvaluationDate = data.getDate("auditdate");
				dataMap.put("realtime", longDateFormat.format(realEvaluationDate));
			}

			// Durations add up across bills. Node time runs from createtime to auditdate, drafting
			// time from createtime to submittime, and approval time from submittime to auditdate.
			this.putTimeValue(data, dataMap, "auditdate", "createtime", "nodetime");
			this.putTimeValue(data, dataMap, "submittime", "createtime", "biztime");
			this.putTimeValue(data, dataMap, "auditdate", "submittime", "audittime");
		}

	}

	/**
	 * <p>根据实际开标单数组中的数据，返回开标所需的数据</p>
	 *
	 * @param datas   开标单数据
	 * @param dataMap 基础数据
	 * @param isDelay 是否延期
	 */
	protected void getBidOpenDataMap(DynamicObject[] datas, Map<String, Object> dataMap, boolean isDelay) {
		// Opening follows the same pattern as evaluation, but the finished status is "O" and the
		// real date is realbidopendate instead of auditdate.
		Optional<DynamicObject> any = Arrays.stream(datas).filter(data -> "O".equals(data.getString("billstatus"))).findAny();
		if (any.isPresent()) {
			DynamicObject open = any.get();
			Date realbidopendate = open.getDate("realbidopendate");
			isDelay = this.juageDelay(dataMap.get("plantime"), realbidopendate);
			dataMap.put("status", ResManager.loadKDString("已完成", "BidSubProjectProcessUI_11", "scm-bid-formplugin", new Object[0]));
			dataMap.put("imageurl", "icons/pc/state/" + (isDelay ? "delay_finish.png" : "success_28_28.png"));
		}

		SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (DynamicObject data : datas) {
			if (!dataMap.containsKey("status")) {
				this.putNodeStatus(data, dataMap, isDelay);
			}

			String billStatus = data.getString("billstatus");
			if ("O".equals(billStatus)) {
				Date realBidOpenDate = data.getDate("realbidopendate");
				dataMap.put("realtime", longDateFormat.format(realBidOpenDate));
			}

			// For opening, node time ends at the real opening date rather than at auditdate; the
			// drafting and approval durations use the same fields as evaluation.
			this.putTimeValue(data, dataMap, "realbidopendate", "createtime", "nodetime");
			this.putTimeValue(data, dataMap, "submittime", "createtime", "biztime");
			this.putTimeValue(data, dataMap, "auditdate", "submittime", "audittime");
		}

	}

	/**
	 * <p>向时间、时长相关的Map中设置数据</p>
	 *
	 * @param data            单据
	 * @param dataMap         基本数据
	 * @param minuendField    被减数字段
	 * @param subtractedField 减数字段
	 * @param keyName         基础数据中的key
	 */
	protected void putTimeValue(DynamicObject data, Map<String, Object> dataMap,
								String minuendField, String subtractedField, String keyName) {
		// A bill missing either date adds nothing to the total for that key.
		Date createTime = data.getDate(subtractedField);
		Date realbidOpenDate = data.getDate(minuendField);
		if (createTime != null && realbidOpenDate != null) {
			long spendingTime = realbidOpenDate.getTime() - createTime.getTime();
			// The running total for the key starts at 0 and adds this bill's difference; for
			// example, gaps of 2,000 ms and 3,000 ms over two bills store 5,000.
			spendingTime += (Long) dataMap.getOrDefault(keyName, 0L);
			dataMap.put(keyName, spendingTime);
		}
	}

	/**
	 * <p>设置环节状态</p>
	 *
	 * @param data    唯一数据
	 * @param dataMap 最终返回数据
	 * @param isDelay 是否延期
	 */
	protected void putNodeStatus(DynamicObject data, Map<String, Object> dataMap, boolean isDelay) {
		// Status "D" means not started. A status in the form's in-progress list means in progress.
		// Any other status writes nothing, so the next bill in the loop still gets a chance to set
		// the status.
		String billStatus = data.getString("billstatus");
		if ("D".equals(billStatus)) {
			dataMap.put("status", ResManager.loadKDString("未开始", "BidSubProjectProcessUI_5", "scm-bid-formplugin", new Object[0]));
			dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_notstart.png" : "icons/pc/state/notdelay_notstart.png");
		} else if (this.getStatusListByFormId(data.getDynamicObjectType().getName()).contains(billStatus)) {
			dataMap.put("status", ResManager.loadKDString("进行中", "BidSubProjectProcessUI_12", "scm-bid-formplugin", new Object[0]));
			dataMap.put("imageurl", isDelay ? "icons/pc/state/delay_progressed.png" : "icons/pc/state/notdelay_progressed.png");
		}

	}

	/**
	 * <p>根据表单Id 获得需要关注的状态</p>
	 *
	 * @param formId 业务表单唯一标识
	 * @return java.util.List<java.lang.String>
	 */
	protected List<String> getStatusListByFormId(String formId) {
		// Opening bills also count "C" and "P" as in progress. For evaluation bills, "C" is
		// already treated as finished before this check.
		return formId.endsWith("bidopen") ? Arrays.asList("A", "B", "I", "C", "P") : Arrays.asList("A", "B", "I");
	}

	/**
	 * <p>根据名称和过滤条件加载数据</p>
	 *
	 * @param formId      业务表单唯一标识
	 * @param qFilterList 查询参数
	 * @return kd.bos.dataentity.entity.DynamicObject[]
	 */
	protected DynamicObject[] loadBillDatasByNameAndFilter(String formId, List<QFilter> qFilterList) {
		return BusinessDataServiceHelper.load(formId, this.getQueryFieldsByFormId(formId), qFilterList.toArray(new QFilter[0]));
	}

	/**
	 * <p>根据表单名称获得要查询的字段</p>
	 *
	 * @param formId 业务表单ID
	 * @return java.lang.String
	 */
	protected String getQueryFieldsByFormId(String formId) {
		// Opening forms also load realbidopendate and opentype; evaluation forms load evaltype.
		// The date and status fields read elsewhere in this class must stay in these lists.
		String selectedProperyies = null;
		if (formId.endsWith("bidopen")) {
			selectedProperyies =
					"id,createtime,rounds,auditdate,submittime,realbidopendate,modifytime,billstatus,opentype";
		} else {
			selectedProperyies =
					"id,createtime,rounds,auditdate,submittime,modifytime,billstatus,evaltype";
		}

		return selectedProperyies;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// All four separate panels start hidden, so a form with no project parameter, or whose
		// project does not open bids separately, shows only the base panels.
		this.getView().setVisible(false, new String[]{"panel4jskb", "panel4swkb", "panel4swpb", "panel4jspb"});
		Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
		if (projectId == null){
			return;
		}
		DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants.getFormConstant("project", this.getClass()));
		boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
		if (!separateOpen) {
			return;
		}

		// With separate opening, the combined opening and evaluation panels are hidden and
		// replaced by the split panels shown below.
		this.getView().setVisible(false, new String[]{"panel4kb", "panel4pb"});
		String appId = bidProjectData.getString("entitytypeid").split("_")[0];
		boolean isAdmin = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());

		// Visibility follows the same rules as bindSeparateOpenLineData, so each panel that was
		// filled is also the panel that gets shown.
		if (isAdmin) {
			if (bidProjectData.getBoolean("bidopen")){
				this.getView().setVisible(true, new String[]{"panel4jskb", "panel4swkb"});
			}
			if (bidProjectData.getBoolean("bidevaluation")){
				this.getView().setVisible(true, new String[]{"panel4jspb",  "panel4swpb"});
			}
			return;
		}
		Set<String> hasPermEntityBillSet = BidProjectProcessUtil.hasPermissionEntityBill(bidProjectData);
		if (hasPermEntityBillSet.size() == 0) {
			return;
		}
		// Each permitted step code turns on the panel whose suffix the code maps to.
		hasPermEntityBillSet.forEach(bill -> this.getView().setVisible(true, new String[]{"panel" + bussinessStepMap.get(bill)}));

	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// The project is loaded again on every click. Keys other than the four step images fall
		// through and do nothing beyond the base class click handling.
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
		DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants.getFormConstant("project", this.getClass()));
		String appId = bidProjectData.getString("entitytypeid").split("_")[0];
		switch (key) {
			case "image4jskb":
				this.technicalOpenClick(bidProjectData, appId);
				break;
			case "image4swkb":
				this.businessOpenClick(bidProjectData, appId);
				break;
			case "image4jspb":
				this.technicalEvalClick(bidProjectData, appId);
				break;
			case "image4swpb":
				this.businessEvalClick(bidProjectData, appId);
				break;
			default:
				break;
		}
	}

	/**
	 * <p>商务评标点击事件</p>
	 *
	 */
	protected void businessEvalClick(DynamicObject bidProjectData, String appId) {
		//校验数据是否可以查看，如果不能查看直接return
		if (!this.validatorBusinessEvalBill(bidProjectData, appId)) {
			return;
		}
		//校验权限
		this.showBillByEditPermission(0L, appId, bidProjectData, "busibidevaluation");
	}

	/**
	 * <p>技术评标点击事件</p>
	 *
	 */
	protected void technicalEvalClick(DynamicObject bidProjectData, String appId) {
		//校验数据是否可以查看，如果不能查看直接return
		if (!this.validatorTechnicalEvalBill(bidProjectData, appId)) {
			return;
		}
		this.showBillByEditPermission(0L, appId, bidProjectData, "techbidevaluation");
	}

	/**
	 * <p>商务开标点击事件</p>
	 *
	 */
	protected void businessOpenClick(DynamicObject bidProjectData, String appId) {
		//校验数据是否可以查看，如果不能查看直接return
		if (!this.validatorBusinessOpenBill(bidProjectData, appId)) {
			return;
		}
		this.showBillByEditPermission(0L, appId, bidProjectData, "busibidopen");
	}

	/**
	 * 校验当前单据类型的权限，无权限时提示并返回true
	 * @param bidProjectData DynamicObject
	 * @param appId String
	 * @param entityName String
	 * @return boolean
	 */
	public boolean checkHasPermission(DynamicObject bidProjectData, String appId, String entityName) {
		// The project's org reference must be present, since its primary key is cast to Long.
		long orgId = (Long) bidProjectData.getDynamicObject("org").getPkValue();
		DynamicObject entrustmentorgunit = bidProjectData.getDynamicObject("entrustmentorgunit");
		//校验权限
		String resultTips = this.hasAllPermission(orgId, appId,
				Collections.singletonList(String.valueOf(RequestContext.get().getCurrUserId())), entityName, entrustmentorgunit);
		// Returns true when access is denied, the opposite of the validators. A non-null tip from
		// hasAllPermission is shown to the user and counts as a denial.
		if (resultTips != null) {
			this.getView().showTipNotification(resultTips);
			return true;
		}
		return false;
	}

	/**
	 * <p>技术开标点击事件</p>
	 *
	 */
	protected void technicalOpenClick(DynamicObject bidProjectData, String appId) {
		//校验数据是否可以查看，如果不能查看直接return
		boolean valid = this.validatorTechnicalOpenBill(bidProjectData, appId);
		if (!valid) {
			return;
		}
		this.showBillByEditPermission(0L, appId, bidProjectData, "techbidopen");
	}

	/**
	 * <p>技术标开标点击事件校验</p>
	 *
	 */
	protected boolean validatorTechnicalOpenBill(DynamicObject bidProjectData, String appId) {
		// A step can only be viewed once it has at least one bill for this project and type whose
		// status is not "XX" or "X". After that check comes the permission check on the
		// bid_bidopen entity.
		boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
				new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus", "not in", new String[]{"XX", "X"}), new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue())});
		if (!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生技术开标业务，不允许查看。"
					, "BidSubProjectProcessUI_0", "scm-bid-formplugin", new Object[0]));
			return false;
		}
		//校验权限
		if (this.checkHasPermission(bidProjectData, appId, "bid_bidopen")){
			return false;
		}
		return true;
	}

	/**
	 * <p>商务标开标点击事件校验</p>
	 *
	 */
	protected boolean validatorBusinessOpenBill(DynamicObject bidProjectData, String appId) {
		// Commercial opening needs three things: a commercial opening bill, every non-"XX"/"X"
		// technical opening bill already in status "O", and permission on bid_bidopen.
		boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
				new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus", "not in", new String[]{"XX", "X"}), new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue())});
		if (!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生商务开标业务，不允许查看。"
					, "BidSubProjectProcessUI_1", "scm-bid-formplugin", new Object[0]));
			return false;
		}
		// 校验技术标开标是否均已完成
		DynamicObjectCollection techOpens = QueryServiceHelper.query(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "billstatus",
				new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus", "not in", new String[]{"XX", "X"}), new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue())});
		// Any technical opening bill not in status "O" blocks the view. With no technical bills at
		// all, nothing blocks it.
		Optional<DynamicObject> noFinishData = techOpens.stream().filter(data -> !"O".equals(data.getString("billstatus"))).findFirst();
		if (noFinishData.isPresent()) {
			this.getView().showTipNotification(ResManager.loadKDString("技术标开标尚未完成，不允许查看商务标。"
					, "BidSubProjectProcessUI_4", "scm-bid-formplugin", new Object[0]));
			return false;
		}
		if (this.checkHasPermission(bidProjectData, appId, "bid_bidopen")){
			return false;
		}
		return true;
	}

	/**
	 * <p>技术标评标点击事件校验</p>
	 *
	 */
	protected boolean validatorTechnicalEvalBill(DynamicObject bidProjectData, String appId) {
		// Technical evaluation checks only that a bill exists and that the user has permission on
		// bid_bidevaluation, in that order. It does not look at the state of the opening steps.
		boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
				new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus", "not in", new String[]{"XX", "X"}), new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue())});
		if (!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生技术标评标业务，不允许查看。"
					, "BidSubProjectProcessUI_2", "scm-bid-formplugin", new Object[0]));
			return false;
		}
		//校验权限
		if (this.checkHasPermission(bidProjectData, appId, "bid_bidevaluation")){
			return false;
		}
		return true;
	}

	/**
	 * <p>商务标评标点击事件校验</p>
	 *
	 */
	protected boolean validatorBusinessEvalBill(DynamicObject bidProjectData, String appId) {
		// Commercial evaluation runs the same existence and permission checks as technical
		// evaluation, with the evaluation type set to commercial.
		boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()),
				new QFilter[]{new QFilter("bidproject", "=", bidProjectData.getPkValue()), new QFilter("billstatus", "not in", new String[]{"XX", "X"}), new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue())});
		if (!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生商务标评标业务，不允许查看。"
					, "BidSubProjectProcessUI_3", "scm-bid-formplugin", new Object[0]));
			return false;
		}
		//校验权限
		if (this.checkHasPermission(bidProjectData, appId, "bid_bidevaluation")){
			return false;
		}
		return true;
	}

}
