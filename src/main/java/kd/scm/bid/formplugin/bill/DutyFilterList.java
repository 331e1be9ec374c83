/*
 * Restricts bidding list pages and their project pickers to rows the current user may see.
 * setFilter first adds an organisation condition, taken from an org-name filter or else from the
 * selected main organisations, and caches the resolved form id in the page cache. Unless the user
 * is a bid administrator, it then adds a duty condition. For the open form, member and leader
 * entries are sorted into buckets that jointAllFilter joins. For the evaluation form, evaluation
 * ids are collected in batches of 300. For other forms, the project service supplies permitted
 * project ids. filterContainerBeforeF7Select reads the cached form id, so it only narrows the
 * pickers after setFilter has run on the page.
 */
package kd.scm.bid.formplugin.bill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.util.CommonUtil;

public class DutyFilterList extends AbstractListPlugin {

	/**
	 * Page-cache key that setFilter writes and filterContainerBeforeF7Select reads; the picker
	 * narrowing is skipped until it has a value.
	 */
	private static final String CACHE_FORMID = "cacheFormId";

	public String getBidAdminRoleID() {
		return "/FFXFSRKI73+";
	}

	/**
	 * Administrators skip only the duty conditions in setFilter; the organisation, base-data and
	 * picker conditions still apply to them.
	 */
	public boolean isBidAdmin() {
		return CommonUtil.isBidAdmin("bid", RequestContext.get().getCurrUserId());
	}

	/**
	 * 获取表单对应的职责业务编码
	 */
	public String getRespBusinessNo(String formId) {
		// Form ids not in the switch keep the literal text "null", so the like patterns built from
		// this value in setFilter become "%null%".
		String bizNo = "null";
		switch (formId) {
		case "bid_project":
			bizNo = "01";
			break;
		case "bid_supplierinvitation":
			bizNo = "02";
			break;
		// The edit and history forms of a document share one code, and the publish forms below do
		// the same.
		case "bid_biddocument_edit":
		case "bid_biddocument_history":
			bizNo = "09";
			break;
		case "bid_bidpublish":
		case "bid_bidpublish_history":
			bizNo = "05";
			break;
		case "bid_answerquestion":
			bizNo = "10";
			break;
		case "bid_bidopen":
			bizNo = "06";
			break;
		case "bid_bidevaluation":
			bizNo = "07";
			break;
		case "bid_decision":
			bizNo = "08";
			break;
		case "bid_bustalk":
			bizNo = "15";
			break;
		case "bid_clarificaiton":
			bizNo = "18";
			break;
		case "bid_bottom_make":
			bizNo = "19";
			break;
		default:
			break;
		}
		return bizNo;
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		// The parent is called again at the end, after the main-org filter is cleared, so it sees
		// the conditions added here.
		super.setFilter(event);
		RequestContext context = RequestContext.get();
		String userId = context.getUserId();// 当前用户
		// 过滤项目的组织
		QFilter filter4Org = null;
		List<QFilter> qFilters = event.getQFilters();

		boolean isOrg = false;
		if (qFilters != null) {
			Optional<QFilter> of = qFilters.stream().filter(
					filter2 -> "org.name".equals(filter2.getProperty())).findFirst();
			if (of.isPresent()) {
				isOrg = true;
				QFilter f = of.get();
				// The user's own compare operator and value are reapplied to organisation names,
				// so a name condition can yield many org ids. A row matches if its project's org
				// or entrustment org is one of them.
				DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]
						{new QFilter("name", f.getCP(), f.getValue())});
				Set<?> orgIds = orgs.stream().map(org -> org.get("id")).collect(Collectors.toSet());
				QFilter q1 = new QFilter("bidproject.org", "in", orgIds);
				QFilter q2 = new QFilter("bidproject.entrustmentorgunit", "in", orgIds);
				filter4Org = q1.or(q2);
			}
		}
		long orgId = -1;
		List<Long> orgIds = ((ListView)getView()).getSelectedMainOrgIds();
		// Selected main orgs are used only when no org-name condition exists. orgId takes just the
		// first selected id and stays -1 otherwise, which is what getBaseDataFilter receives
		// below.
		if ((orgIds != null) && (orgIds.size() != 0) && !isOrg) {
			orgId = orgIds.get(0).longValue();
			filter4Org = new QFilter("bidproject.org", "in",
					orgIds).or(new QFilter("bidproject.entrustmentorgunit", "in", orgIds));
		}
		if (filter4Org != null) {
			qFilters.add(filter4Org);
		}
		String formId = ((BillList)event.getSource()).getBillFormId();
		// The two query forms are treated as the evaluation form of their prefix, e.g.
		// rebm_openquerycla becomes rebm_bidevaluation. The mapped id is the one cached and used
		// for duty codes.
		if (("bid_openquerycla".equals(formId)) || ("rebm_openquerycla".equals(formId))) {
			formId = formId.startsWith("bid") ? "bid_bidevaluation" : "rebm_bidevaluation";
		}
		getPageCache().put(CACHE_FORMID, formId);
		if (!this.isBidAdmin()) {
			IBidProjectService projectService = new BidProjectServiceImpl();
			if (FormTypeConstants.getFormConstant("bidopen", this.getClass()).equals(formId)) {
				// 开标：按角色分录和唱标人员的职责构造过滤条件
				QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
				QFilter f = new QFilter("respbusiness", "like", "%" + getRespBusinessNo(formId) + "%").or(
						new QFilter("isdirector", "=", "1")).or(
						new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%")).or(
						new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));

				qFilter.and(f);
				// The same condition loads both member and leader entries; each set is bucketed
				// separately and the two results are ORed.
				DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity",
						"entryid,bidproject,respbusiness,isdirector", new QFilter[] {qFilter});
				DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity",
						"entryid,bidproject,respbusiness,isdirector", new QFilter[] {qFilter});
				QFilter qFilter_open_member = openMemberAndLeaderQfilter(members, "member");
				QFilter qFilter_open_leader = openMemberAndLeaderQfilter(leaders, "leader");
				qFilters.add(qFilter_open_member.or(qFilter_open_leader));

			} else if (FormTypeConstants.getFormConstant("bidevaluation", this.getClass()).equals(formId)) {
				QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId));
				DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity",
						"entryid,bidproject,respbusiness,isdirector", qFilter.toArray());

				// For bid_bidevaluation this is "07", matched by substring below together with the
				// technical and business evaluation codes.
				final String respBusinessNo = getRespBusinessNo(formId);
				// Director members are kept whatever their duty; any other entry needs one of the
				// three codes inside its duty string.
				members = Arrays.stream(members).filter(item -> {
					if (item.getBoolean("isdirector")) {
						return true;
					}
					final String respbusiness = item.getString("respbusiness");
					if (!(respbusiness.contains(respBusinessNo) || respbusiness.contains(
							RespBusiness.TechnicalEval.getVal()) || respbusiness.contains(
							RespBusiness.BusinessEval.getVal()))) {
						return false;
					}
					return true;
				}).toArray(DynamicObject[]::new);

				DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity",
						"entryid,bidproject,respbusiness,isdirector", qFilter.toArray());
				// Leader entries get no director exemption and pass only on a duty code.
				leaders = Arrays.stream(leaders).filter(item -> {
					final String respbusiness = item.getString("respbusiness");
					if (!(respbusiness.contains(respBusinessNo) || respbusiness.contains(
							RespBusiness.TechnicalEval.getVal()) || respbusiness.contains(
							RespBusiness.BusinessEval.getVal()))) {
						return false;
					}
					return true;
				}).toArray(DynamicObject[]::new);

				// One list is shared by both calls. The member step leaves at least 0L in it, the
				// leader step appends to it, and distinct removes evaluations found through both
				// entries.
				List<Object> idList = new ArrayList<Object>();
				//分流过滤
				evaluationQFilterMember(members, idList);
				evaluationQFilterLeader(leaders, idList);

				// 数据去重
				idList = idList.stream().distinct().collect(Collectors.toList());

				qFilters.add(new QFilter("id", "in", idList));
			} else {
				// Permitted project ids come back as strings and are parsed to Long; a non-numeric
				// id would throw NumberFormatException here.
				Set<String> bidProIds = projectService.generatorPermissionFilter(userId, getRespBusinessNo(formId));
				List<Long> collect = bidProIds.stream().map(item -> Long.parseLong(item)).collect(
						Collectors.toList());
				qFilters.add(new QFilter("bidproject.id", "in", collect));
			}
		}
		// 过滤当前组织下所有的数据
		new BaseDataServiceHelper();
		// orgId is -1 whenever the organisation came from a name condition or nothing was
		// selected.
		QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter(formId, orgId);
		if (qfilter != null) {
			qFilters.add(qfilter);
		}
		event.setMainOrgQFilter(null);
		super.setFilter(event);
	}

	/**
	 * 唱标场景细分
	 * @param members 选中的内容 可能是member 或 leader entry
	 * @param fromEntry member  leader
	 */
	public QFilter openMemberAndLeaderQfilter(DynamicObject[] members, String fromEntry) {
		// Each entry adds its project id to at most one bucket, keyed "director", "union",
		// "technicalOpen", "businessOpen" or "both". An entry whose duty matches no branch adds
		// nothing.
		Map<String, DutyFilter> mainAllQfilterMap = new HashMap<>(16);
		for (DynamicObject member : members) {

			// The project reference is read as text and parsed, so a missing or non-numeric value
			// throws here.
			final long bidprojectId = Long.parseLong(member.getString("bidproject"));
			// Only member entries can fall into the director bucket; a leader entry with
			// isdirector set still goes through the duty checks.
			if ("member".equals(fromEntry)) {
				// 是否为总裁/副总 判断标准仅仅是 member_entry.isdirector=true
				boolean isdirector = member.getBoolean("isdirector");
				if (isdirector) {
					DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("director", k -> {
						return new DutyFilter();
					});

					Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
					bidProjectIdSet.add(bidprojectId);
					continue;
				}
			}

			// 唱标级别
			final String respbusiness = member.getString("respbusiness");

			// "06" is the code getRespBusinessNo gives bid_bidopen. It is tested first, so an
			// entry holding it lands in "union" even if it also holds a technical or business open
			// code.
			if (respbusiness.contains("06")) {
				DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("union", k -> {
					return new DutyFilter();
				});
				// jointAllFilter turns this bucket into project in ids AND (open type in [multi]
				// OR doc type = business).
				dutyFilter.setDocType(BidOpenTypeEnum.BUSSINESS.getValue());
				dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.MULTI.getValue());
				Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
				bidProjectIdSet.add(bidprojectId);
			} else if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal())
					&& !respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
				DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("technicalOpen", k -> {
					return new DutyFilter();
				});
				dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.TECHNICAL.getValue());
				Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
				bidProjectIdSet.add(bidprojectId);
			} else if (respbusiness.contains(RespBusiness.BusinessOpen.getVal())
					&& !respbusiness.contains(RespBusiness.TechnicalOpen.getVal())) {
				DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("businessOpen", k -> {
					return new DutyFilter();
				});
				dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.BUSSINESS.getValue());
				Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
				bidProjectIdSet.add(bidprojectId);
			} else if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal())
					&& respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
				DutyFilter dutyFilter = mainAllQfilterMap.computeIfAbsent("both", k -> {
					return new DutyFilter();
				});
				dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.BUSSINESS.getValue());
				dutyFilter.getOpenTypeSet().add(BidOpenTypeEnum.TECHNICAL.getValue());
				Set<Object> bidProjectIdSet = dutyFilter.getBidProjectIdSet();
				bidProjectIdSet.add(bidprojectId);
			}

		}

		return jointAllFilter(mainAllQfilterMap);
	}

	/**
	 * 总表主项目id过滤
	 * 唱标明细开标类型过滤
	 * 总表doctype过滤
	 */
	public QFilter jointAllFilter(Map<String, DutyFilter> mainAllQfilterMap) {

		// An empty map gives an empty-in condition rather than null, so the caller can still OR
		// the member and leader results.
		if (mainAllQfilterMap.size() == 0) {
			return new QFilter("bidproject.id", "in", new ArrayList<>());
		}
		List<QFilter> qFilterList = new ArrayList<>(16);
		mainAllQfilterMap.forEach((key, value) -> {
			Set<Object> bidProjectIdSet = value.getBidProjectIdSet();
			QFilter bidProjectFilter = new QFilter(value.getBidProjectIdFilterName(), "in", bidProjectIdSet);

			Set<String> openTypeSet = value.getOpenTypeSet();
			QFilter opentypeFilter = null;
			if (!openTypeSet.isEmpty()) {
				opentypeFilter = new QFilter(value.getOpenTypeFilterName(), "in", openTypeSet);
			}

			String docType = value.getDocType();
			QFilter docTypeFilter = null;
			if (docType != null) {
				docTypeFilter = new QFilter(value.getDocTypeFilterName(), "=", value.getDocType());
			}
			// The director bucket has neither open type nor doc type, so it keeps only the
			// project-id condition.
			QFilter result = bidProjectFilter;

			// When both open type and doc type are set, the narrowing is an OR of the two. Only
			// the "union" bucket sets a doc type; other buckets are narrowed by open type alone,
			// if they have one.
			if (opentypeFilter != null && docTypeFilter != null) {
				result = bidProjectFilter.and(opentypeFilter.or(docTypeFilter));
			} else if (opentypeFilter != null) {
				result = bidProjectFilter.and(opentypeFilter);
			}
			qFilterList.add(result);
		});

		// 合并各分类的过滤条件
		QFilter finalFilter = null;
		// Bucket conditions are ORed, so a row passes if any bucket admits it; the HashMap's
		// iteration order does not change which rows match.
		for (QFilter qFilter : qFilterList) {
			if (finalFilter == null) {
				finalFilter = qFilter;
				continue;
			}
			finalFilter.or(qFilter);
		}
		return finalFilter;
	}

	/**
	 * 评标成员的分流过滤
	 * 专家 （评标专家 技术专家 商务专家）
	 * 总裁/副总（isdirector）
	 */
	public QFilter evaluationQFilterMember(DynamicObject[] members, List<Object> idList) {
		// 评标专家、技术专家、商务专家
		List<String> busList = Arrays.asList(RespBusiness.TechnicalEval.getVal(),
				RespBusiness.BusinessEval.getVal(), RespBusiness.BidEvaluation.getVal());
		// Unlike the substring checks in setFilter, each comma-separated code must equal one of
		// the three evaluation codes exactly; empty pieces from doubled commas are ignored.
		List<DynamicObject> memberList = Arrays.stream(members).filter(member -> {
			boolean isdirector = member.getBoolean("isdirector");
			boolean respbusiness = Arrays.stream(member.getString("respbusiness").split(",")).filter(
					item -> StringUtils.isNotEmpty(item)).anyMatch(item -> busList.contains(item));
			return isdirector || respbusiness;
		}).collect(Collectors.toList());
		// Entries are queried in batches of 300; for example, 650 entries give batches of 300, 300
		// and 50, so three loads.
		Lists.partition(memberList, 300).forEach(list -> {
			queryEvaluationId(list, idList);
		});

		// A 0L placeholder keeps the id list non-empty when no evaluation was found.
		if (idList.isEmpty()) {
			idList.add(0L);
		}
		return new QFilter("id", "in", idList);

	}

	/**
	 * 按成员职责查询评标单id
	 */
	public void queryEvaluationId(List<DynamicObject> list, List<Object> evaluationIdList) {
		// Each entry yields project = its project AND an evaluation-type narrowing, and the entry
		// conditions are ORed into one load.
		QFilter qFilter_eval = null;
		QFilter qFilterTemp = null;
		for (int i = 0; i < list.size(); i++) {
			DynamicObject member = list.get(i);
			final String respbusiness = member.getString("respbusiness");

			qFilterTemp = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject")));
			// 非总裁/副总按评标类型过滤
			if (!member.getBoolean("isdirector")) {
				// The combined technical-and-business case must be tested before the single codes;
				// otherwise an entry holding both would be narrowed to technical only.
				if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())
						&& respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
					qFilterTemp.and(
							new QFilter("evaltype", "in", Arrays.asList(BidOpenTypeEnum.TECHNICAL.getValue(),
									BidOpenTypeEnum.BUSSINESS.getValue())));
				} else if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
					qFilterTemp.and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
				} else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
					qFilterTemp.and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
				} else if (respbusiness.contains(RespBusiness.BidEvaluation.getVal())) {
					qFilterTemp.and(new QFilter("evaltype", "=", BidOpenTypeEnum.MULTI.getValue()).or(
							new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
				}
			}

			if (qFilter_eval == null) {
				qFilter_eval = qFilterTemp;
			} else {
				qFilter_eval.or(qFilterTemp);
			}

		}

		if (qFilter_eval != null) {
			DynamicObject[] bidEvaluationArr = BusinessDataServiceHelper.load("bid_bidevaluation", "id",
					qFilter_eval.toArray());
			// Primary keys are appended to the caller's list; duplicates across batches are
			// removed later in setFilter.
			Arrays.stream(bidEvaluationArr).forEach(row -> evaluationIdList.add(row.getPkValue()));
		}

	}

	/**
	 * leader的分流过滤
	 */
	public QFilter evaluationQFilterLeader(DynamicObject[] leaders, List<Object> idList) {
		// 评标专家、技术专家、商务专家
		List<String> busList = Arrays.asList(RespBusiness.TechnicalEval.getVal(),
				RespBusiness.BusinessEval.getVal(), RespBusiness.BidEvaluation.getVal());
		// Leaders pass only on an exact evaluation code; isdirector is not consulted.
		List<DynamicObject> memberList = Arrays.stream(leaders).filter(member -> {

			boolean respbusiness = Arrays.stream(member.getString("respbusiness").split(",")).filter(
					item -> StringUtils.isNotEmpty(item)).anyMatch(item -> busList.contains(item));
			return respbusiness;
		}).collect(Collectors.toList());
		Lists.partition(memberList, 300).forEach(list -> {
			queryEvaluationLeaderId(list, idList);
		});

		// When this runs after evaluationQFilterMember on the same list, the list already holds at
		// least 0L.
		if (idList.isEmpty()) {
			idList.add(0L);
		}
		return new QFilter("id", "in", idList);

	}

	/**
	 * Builds the same per-project evaluation-type conditions as queryEvaluationId, but every
	 * leader entry is narrowed by type, with no director case.
	 */
	public void queryEvaluationLeaderId(List<DynamicObject> list, List<Object> idList) {
		QFilter qFilter_eval = null;
		QFilter qFilterTemp = null;
		for (int i = 0; i < list.size(); i++) {
			DynamicObject member = list.get(i);
			final String respbusiness = member.getString("respbusiness");

			qFilterTemp = new QFilter("bidproject.id", "=", Long.parseLong(member.getString("bidproject")));

			// 按评标类型过滤
			if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())
					&& respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
				qFilterTemp.and(
						new QFilter("evaltype", "in", Arrays.asList(BidOpenTypeEnum.TECHNICAL.getValue(),
								BidOpenTypeEnum.BUSSINESS.getValue())));
			} else if (respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
				qFilterTemp.and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
			} else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
				qFilterTemp.and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
			} else if (respbusiness.contains(RespBusiness.BidEvaluation.getVal())) {
				qFilterTemp.and(new QFilter("evaltype", "=", BidOpenTypeEnum.MULTI.getValue()).or(
						new QFilter("bidproject.doctype", "=", BidOpenTypeEnum.BUSSINESS.getValue())));
			}

			if (qFilter_eval == null) {
				qFilter_eval = qFilterTemp;
			} else {
				qFilter_eval.or(qFilterTemp);
			}

		}

		if (qFilter_eval != null) {
			DynamicObject[] bidEvaluationArr = BusinessDataServiceHelper.load("bid_bidevaluation", "id",
					qFilter_eval.toArray());
			Arrays.stream(bidEvaluationArr).forEach(row -> idList.add(row.getPkValue()));
		}

	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Only the project name, bill number and project-set picker fields are narrowed.
		if ("bidproject.name".equals(args.getFieldName()) || "bidproject.billno".equals(
				args.getFieldName()) || "bidproject.purprojectset".equals(args.getFieldName())) {
			String formId = getPageCache().get(CACHE_FORMID);
			// With no cached form id there is no duty code to use, so the picker keeps its default
			// conditions.
			if (formId == null) {
				return;
			}
			RequestContext context = RequestContext.get();
			String userId = context.getUserId();// 当前用户
			IBidProjectService projectService = new BidProjectServiceImpl();
			Set<String> bidProIds = projectService.generatorPermissionFilter(userId, getRespBusinessNo(formId));

			String enttiyNo = FormTypeConstants.getFormConstant("project", this.getClass());
			BusinessDataServiceHelper.load(enttiyNo, "id,org,entrustmentorgunit",
					new QFilter[] {new QFilter("id", "in", bidProIds)});

			// Organisations come from the user's permissions for the cached form and the fixed
			// permission item. The picker then needs both an org match and a permitted project id.
			List<Long> orgIds = PermissionServiceHelper.getAllPermissionOrgs(Long.valueOf(userId), formId,
					"47150e89000000ac");
			// 按项目的组织或委托组织过滤
			args.getQfilters().add(
					new QFilter("org", "in", orgIds).or(
							new QFilter("entrustmentorgunit", "in", orgIds)));

			args.getQfilters().add(new QFilter("id", "in", bidProIds));
		}
	}

}
