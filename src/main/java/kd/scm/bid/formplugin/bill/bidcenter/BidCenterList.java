/*
 * Backs the bid-center project list: it builds the list's query filters, fills each row's
 * current-step status, gates operations by permission and opens the forms they lead to. In
 * setFilter, an org-name search becomes a match on the project's org or entrustment org; a search
 * on the step-status column becomes an id filter; rows are limited to the selected or permitted
 * orgs, and non-admins only see projects the service allows or that they evaluate.
 * MyListDataProvider.getData writes a JSON list of "id,status,..." strings to the app cache under
 * currentbillno, and reFilterByStatus reads it back, so a status search only matches rows a
 * getData call has cached. setFilter stores the current org in the page cache; beforeDoOperation
 * and showNewBid read it. Forms opened with the needrefresh callback refresh the list when they
 * close.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.BusinessAppCache;
import kd.bos.entity.cache.IBusinessAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.BizLog;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

/**
 * 招标中心列表插件
 */
public class BidCenterList extends AbstractListPlugin {

    /**
     * Supplies the permission-based project filter in setFilter and the member lookup in
     * billListHyperLinkClick.
     */
    private IBidCenterService bidCenterService = new BidCenterServiceImpl();
    /**
     * Holds the maps from operation key to permission code and to error tip, plus OPKEY_FLEX_MAP,
     * which decides which operations doBidProcessOp handles.
     */
    private BidCenterConstant bidCenterConstant = new BidCenterConstant();
    /**
     * Used three ways: as the list field showing step status text, as a filter property that
     * setFilter replaces, and as the app cache key for the JSON list written by getData.
     */
    public static final String CURRENT_BILLNO_PAGE = "currentbillno";
    /**
     * Row field holding the project id followed by the raw status values of its current steps,
     * comma separated.
     */
    public static final String CURRENT_BILLNO_ROW = "idandstatus";
    /**
     * Page cache key set to "0" when the list is filtered with no conditions at all.
     */
    public static final String CURRENT_BILLNO_RELOAD = "load";
    /**
     * Action id for close callbacks; closedCallBack refreshes the list only for this id.
     */
    public static final String NEED_REFRESH = "needrefresh";


    //设置过滤
    @Override
    public void setFilter(SetFilterEvent event) {
        // Edits the filter list in place and then calls super.setFilter again at the end so the
        // parent sees the final list. Each added QFilter is a separate entry and is combined with
        // the others as a further condition.
        super.setFilter(event);
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        //过滤条件
        QFilter filter4Org = null;

        //是否重新加载列表
        List<QFilter> qFilters = event.getQFilters();
        // A null or empty condition list sets the reload flag to "0".
        if (qFilters == null || qFilters.size() <= 0) {
            getPageCache().put(CURRENT_BILLNO_RELOAD, "0");
        }
        //按组织名筛选
        boolean orgNameFilterFlag = false;
        if (qFilters != null) {
            // Only the first condition on org.name is rewritten; any later ones stay as they are.
            Optional<QFilter> of = qFilters.stream().filter(filter -> "org.name".equals(filter.getProperty())).findFirst();
            if (of.isPresent()) {
                QFilter f = of.get();
                // Conditions nested inside the org.name filter that use other properties are
                // re-added as separate entries, so they survive when the org.name filter is
                // removed below.
                List<QFilter.QFilterNest> nestList = f.getNests(true);
                if (nestList != null && nestList.size() > 0) {
                    for (QFilter.QFilterNest nest : nestList) {
                        QFilter qFilter = nest.getFilter();
                        if (!"org.name".equals(qFilter.getProperty())) {
                            qFilters.add(qFilter);
                        }
                    }
                }
                qFilters.remove(f);
                // The same compare operator and value are applied to bos_org names to get the
                // matching org ids; if no org matches, the set is empty and the in-filters match
                // no project.
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("name", f.getCP(), f.getValue())});
                Set<?> orgIds = orgs.stream().map(org -> org.get("id")).collect(Collectors.toSet());

                //招标组织或受托单位在匹配的组织中
                QFilter q1 = new QFilter("org", "in", orgIds);
                QFilter q2 = new QFilter("entrustmentorgunit", "in", orgIds);
                // A project matches when either its own org or its entrustment org is among the
                // matched orgs. The flag makes the main-org restriction below be skipped, because
                // this filter takes its place.
                filter4Org = q1.or(q2);
                orgNameFilterFlag = true;
            }
        }
        if (qFilters != null) {
            int index = 0;
            String tempStr = "";
            // Finds the first condition on either step-status column; if none exists, tempStr
            // stays empty and nothing is replaced.
            for (int i = 0; i < qFilters.size(); i++) {
                QFilter filter = qFilters.get(i);
                if (filter.getProperty().equals(CURRENT_BILLNO_PAGE) || filter.getProperty().equals("rebmcurrentbillno")) {
                    tempStr = filter.getValue().toString();
                    index = i;
                    break;
                }
            }

            if (StringUtils.isNotBlank(tempStr)) {
                qFilters.remove(index);
                // The first and last characters of the value text are dropped, as with the
                // brackets of a list's string form: "[A, C]" becomes "A, C", which
                // reFilterByStatus splits into statuses.
                QFilter filter = reFilterByStatus(tempStr.substring(1, tempStr.length() - 1));
                if (filter != null) {
                    qFilters.add(filter);
                }
            }
        }
        //主组织限制
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        String appId = getView().getFormShowParameter().getServiceAppId();
        String formId = FormTypeConstants.getFormConstant("project", this.getClass());
        Long orgId = null;
        if (orgIds == null || orgIds.size() == 0) {
            DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId, this.getControlFilters(), "org.id");
            orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);

        } else {
            orgId = orgIds.get(0);
        }
        // Stored for beforeDoOperation and showNewBid. When orgId is null this stores the text
        // "null", which beforeDoOperation fails to parse and turns into -1.
        getPageCache().put("org", String.valueOf(orgId));

        if (!orgNameFilterFlag) {
            // "select" means the user picked orgs and they are matched directly with in; the other
            // values are set only when nothing was selected.
            String orgNotLimitflag = "select";
            //未选择组织时按有权限的组织过滤
            if (orgIds == null || orgIds.size() <= 0) {
                HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, "47150e89000000ac");
                // With rights on every org, the flag becomes "all" and the filter built below
                // matches any org id other than -1.
                if (allPermOrgs.hasAllOrgPerm()) {
                    orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("02", true);
                    orgNotLimitflag = "all";
                } else {
                    List<Long> allOrgList = OrgUnitServiceHelper.getAllOrgByViewNumber("02", true);
                    orgIds = allPermOrgs.getHasPermOrgs();
                    int allSize = allOrgList.size();
                    int hasSize = orgIds.size();
                    int notSize = allSize - hasSize;
                    // Picks the shorter id list for the query. With 100 orgs and 30 permitted, 70
                    // > 30, so it filters with in over the 30. With 80 permitted, 20 ≤ 80, so
                    // orgIds becomes the 20 unpermitted orgs and the filter uses not in.
                    if (notSize > hasSize) {
                        orgNotLimitflag = "has";
                    } else {
                        orgNotLimitflag = "not";
                        if (allOrgList.removeAll(orgIds)) {
                            orgIds = allOrgList;
                        }
                    }
                }
            }
            if ("all".equals(orgNotLimitflag)) {
                filter4Org = new QFilter("org", "not in", -1).or(new QFilter("entrustmentorgunit", "not in", -1));
            } else if ("not".equals(orgNotLimitflag)) {
                filter4Org = new QFilter("org", "not in", orgIds).or(new QFilter("entrustmentorgunit", "not in", orgIds));
            } else {
                filter4Org = new QFilter("org", "in", orgIds).or(new QFilter("entrustmentorgunit", "in", orgIds));
            }

        }
        // Adds the org condition from the org-name search or from the main-org block above.
        if (filter4Org != null && qFilters != null) {
            qFilters.add(filter4Org);
        }
        boolean isAdmin = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
        // Non-admins see only projects the service permits, plus projects where they are an
        // evaluator, through the OR with getProficientFilter.
        if (!isAdmin && qFilters != null) {
            QFilter bidQFilter = bidCenterService.getCenterLookPermissionBidIdFilter(userId);
            qFilters.add(bidQFilter.or(getProficientFilter()));
        }

        //默认组织
        new BaseDataServiceHelper();
        if (orgId != null) {
            // Adds the platform's base-data visibility filter for the project form under the
            // current org, when it returns one.
            QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter(FormTypeConstants.getFormConstant("project", this.getClass()), orgId);
            if (qfilter != null && qFilters != null) {
                qFilters.add(qfilter);
            }
        }
        // Logs the final condition list once all the additions above are done.
        BizLog.log(ResManager.loadKDString("招标中心过滤：", "BidCenterList_2", "scm-bid-formplugin") + event.getQFilters());
        super.setFilter(event);
    }

    /**
     * Shows exactly one of the two status columns, by app: currentbillno in the "bid" app and
     * rebmcurrentbillno in any other app. The value 63 is set on the shown column and 0 on the
     * hidden one.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        String appId = getView().getFormShowParameter().getServiceAppId();
        boolean visiable = false;
        if ("bid".equals(appId)) {
            visiable = true;
        }

        for (IListColumn item : listColumns) {
            String fieldName = item.getListFieldKey();
            if (CURRENT_BILLNO_PAGE.equals(fieldName)) {
                item.setVisible(visiable ? 63 : 0);
            } else if ("rebmcurrentbillno".equals(fieldName)) {
                item.setVisible(!visiable ? 63 : 0);
            }
        }
    }

    /**
     * Adds nothing beyond the parent's handling.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);

    }

    /**
     * Turns a comma list of statuses into an id filter using the cached "id,status,..." strings.
     * Example: "A, C" gives {A, C}; with cached ["101,A,B", "102,D"], row 101 contains A and 102
     * has no match, so the result is id in {101}. Each element of a row is compared, the leading
     * id included, and the id is always parsed from the first element.
     */
    public QFilter reFilterByStatus(String billNos) {
        String[] billNoArr = billNos.split(",");
        Set<String> billNoSet = new TreeSet<>();
        for (String currentBillNo : billNoArr) {
            billNoSet.add(currentBillNo.trim());
        }
        String appId = getView().getFormShowParameter().getServiceAppId();
        IBusinessAppCache appCache = BusinessAppCache.get(appId);
        String jsonStr = (String) appCache.get(CURRENT_BILLNO_PAGE, String.class);
        List<String> data = JSONObject.parseArray(jsonStr, String.class);
        if (data == null) {
            // With nothing cached, an id = -1 filter is returned instead of null, so the status
            // condition still narrows the list rather than being dropped.
            return new QFilter("id", "=", -1);
        }

        Set<Long> idSet = data.parallelStream().filter(row -> {
            String[] split = row.split(",");
            for (int i = 0; i < split.length; i++) {
                String s = split[i].trim();
                if (billNoSet.contains(s)) {
                    return true;
                }
            }
            return false;
        }).map(row -> Long.parseLong(row.split(",")[0])).collect(Collectors.toSet());

        if (idSet != null && idSet.size() > 0) {
            return new QFilter("id", "in", idSet);
        }
        // No cached row matched any status, so the same id = -1 filter is returned.
        return new QFilter("id", "=", -1);
    }

    /**
     * 获取当前用户对应的专家过滤条件
     */
    private QFilter getProficientFilter() {
        // Builds an id filter over the projects of every online evaluation bill that lists the
        // current user as an evaluator. If there are none, the set is empty and the in-filter
        // matches nothing. The user id is taken as text and parsed to Long.
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        QFilter filter = new QFilter("bidevaluator.proficientname.id", "=", userId);

        String formId = FormTypeConstants.getFormConstant("onlinebideval", this.getClass());
        DynamicObject[] onlinebidevals = BusinessDataServiceHelper.load(formId, "bidproject", new QFilter[]{filter});
        Set<Long> bidProIds = new HashSet<>(onlinebidevals.length);
        for (DynamicObject onlinebideval : onlinebidevals) {
            // Evaluation bills with no linked project are skipped.
            if (null != onlinebideval.getDynamicObject("bidproject")) {
                bidProIds.add(Long.parseLong(onlinebideval.getDynamicObject("bidproject").getPkValue().toString()));
            }
        }
        QFilter idQFilter = new QFilter("id", "in", bidProIds);
        return idQFilter;
    }

    /**
     * Only "bidnew" is checked: the permission code mapped to that key must pass for the current
     * list org. Otherwise the operation is cancelled and the mapped tip is shown.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //操作编码
        String operateKey = formOperate.getOperateKey();
        String appId = getView().getFormShowParameter().getServiceAppId();
        if ("bidnew".equals(operateKey)) {
            //获取当前页管理组织
            String orgIdStr = getPageCache().get("org");
            // Falls back to -1 when the page cache has no org or holds text that is not a number,
            // such as "null".
            Long orgId = -1l;
            if (StringUtils.isNotEmpty(orgIdStr)) {
                try {
                    orgId = Long.parseLong(orgIdStr);
                } catch (Exception e) {
                    orgId = -1l;
                    BizLog.log(ResManager.loadKDString("招标中心orgId转换异常：", "BidCenterList_3", "scm-bid-formplugin") + e.getMessage());
                }
            }
            //检测是否有新增招标立项的权限
            String permisionCode = (String) bidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(operateKey);
            String formId = FormTypeConstants.getFormConstant("project", this.getClass());
            boolean hasPermission = PermissionHepler.checkPermission(permisionCode, orgId, appId, formId);
            if (!hasPermission) {
                String tip = (String) bidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(operateKey);
                getView().showErrorNotification(tip);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Runs only when the operation did not fail; a null result counts as success. "bidnew" opens
     * the new-project form and then also reaches doBidProcessOp, which acts only if "bidnew" is in
     * OPKEY_FLEX_MAP. Q&A goes either to the existing flow or to a new Q&A record.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //操作编码
        String operateKey = formOperate.getOperateKey();
        //获取操作结果并进行判断
        OperationResult opResult = args.getOperationResult();
        if (opResult != null) {
            if (!opResult.isSuccess()) {
                return;
            }
        }
        if (operateKey.equals("bidnew")) {
            showNewBid();
        }
        boolean isAnswer = StringUtils.equals("bidanswerquestion", operateKey);
        if (isAnswer) {//如果是点击答疑按钮
            //选中的列表中的单据
            ListSelectedRow src = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // With no selected row nothing opens. The selected row's primary key is the project
            // id.
            if (src == null) {
                return;
            }
            //获取招标立项id
            Long bidProjectId = Long.parseLong(src.getPrimaryKeyValue().toString());
            String formId = FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass());
            QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
            // 查询答疑修改单据列表
            Boolean haveAnswerDataReco = QueryServiceHelper.exists(formId, new QFilter[]{bidFilter});
            // If a Q&A record already exists for the project, the bid center form opens through
            // doBidProcessOp. Otherwise creating one needs code QXX0002 on the project's org or
            // entrustment org.
            if (haveAnswerDataReco) {// 查询到有答疑修改单据，进入流程过程信息
                doBidProcessOp(operateKey);
            } else {
                //校验添加修改答疑权限
                String bidFormId = FormTypeConstants.getFormConstant("project", this.getClass());
                DynamicObject entity = BusinessDataServiceHelper.loadSingle(bidProjectId, bidFormId, "entrustmentorgunit,org");
                Boolean checkOpPermision = checkOpPermission("QXX0002", entity, formId);
                if (!checkOpPermision) {
                    this.getView().showErrorNotification(bidCenterConstant.ADD_ANSWER_TIP);
                    return;
                }
                Map<String, Object> recoEditMap = new HashMap<>();
                recoEditMap.put("formId", formId);
                FormShowParameter recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
                // Opens a new Q&A record in a main tab, passing the project id as the bidproject
                // parameter. No close callback is set, so the list is not refreshed afterwards.
                recoEditPara.setStatus(OperationStatus.ADDNEW);
                recoEditPara.setCustomParam("bidproject", bidProjectId);
                OpenStyle openStyle = recoEditPara.getOpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(recoEditPara);
            }
        } else {
            //其他流程操作
            doBidProcessOp(operateKey);
        }
    }


    /**
     * Acts only on keys in OPKEY_FLEX_MAP. It opens the bid center bill for the selected project
     * in edit mode and passes the operation key and project id as parameters. The needrefresh
     * callback refreshes the list when that form closes.
     */
    public void doBidProcessOp(String operateKey) {
        // 仅处理招标流程操作
        if (bidCenterConstant.OPKEY_FLEX_MAP.containsKey(operateKey)) {
            //选中的列表中的单据
            ListSelectedRow src = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (src == null) {
                return;
            }
            Object primaryKeyValue = src.getPrimaryKeyValue();

            BillShowParameter showParameter = new BillShowParameter();
            String formId = FormTypeConstants.getFormConstant("bidcenter", this.getClass());
            showParameter.setFormId(formId);
            showParameter.setPkId(primaryKeyValue);
            showParameter.setCustomParam("opKeyFromList", operateKey);
            showParameter.setCustomParam("bidProjectId", primaryKeyValue);//把单据列表选中的id传到招标中心单
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            CloseCallBack back = new CloseCallBack(this, NEED_REFRESH);
            showParameter.setCloseCallBack(back);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens a blank project bill in a main tab with the org id text from the page cache and a
     * marker parameter. The list refreshes when that bill closes.
     */
    public void showNewBid() {
        BillShowParameter showParameter = new BillShowParameter();
        String formId = FormTypeConstants.getFormConstant("project", this.getClass());
        showParameter.setFormId(formId);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String orgId = getPageCache().get("org");
        showParameter.setCustomParam("org", orgId);
        showParameter.setCustomParam("BidCenterNewBid", "BidCenterNewBid");
        CloseCallBack back = new CloseCallBack(this, NEED_REFRESH);
        showParameter.setCloseCallBack(back);
        this.getView().showForm(showParameter);
    }


    /**
     * Only callbacks with the needrefresh id reload the billlistap list; all other ids are ignored
     * here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (NEED_REFRESH.equals(closedCallBackEvent.getActionId())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * 表格超链接跳转动态表单，点击不同列有不同的效果
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Both handled columns cancel the default link action. currentstep shows the project's
        // process in a read-only modal. name lets admins through, and requires others to be a
        // project member of type "01" and to hold the mapped bidproject permission on the org or
        // entrustment org. Only then does it open the bid center through doBidProcessOp.
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        //选中的列表中的标段
        ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        Object bidProjectId = sr.getPrimaryKeyValue();
        if (StringUtils.equals("currentstep", fieldName)) {
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            String formId = FormTypeConstants.getFormConstant("projectprocess", this.getClass());
            showParameter.setFormId(formId);
            showParameter.setCustomParam("bidProjectId", bidProjectId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("name", fieldName)) {
            args.setCancel(true);
            RequestContext context = RequestContext.get();
            String userId = context.getUserId();
            String appId = getView().getFormShowParameter().getServiceAppId();
            boolean isAdmin = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
            if (!isAdmin) {
                DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, "01");
                if (permissionMember == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "BidCenterList_1", "scm-bid-formplugin"));
                    return;
                }
                String permisionCode = (String) bidCenterConstant.OPKEY_PERMISIONCODE_MAP.get("bidproject");
                String formId = FormTypeConstants.getFormConstant("project", this.getClass());
                DynamicObject entity = BusinessDataServiceHelper.loadSingle(bidProjectId, formId,
                        "id,org,entrustmentorgunit");
                boolean hasPermission = checkOpPermission(permisionCode, entity, formId);
                if (!hasPermission) {
                    String tip = (String) bidCenterConstant.OPKEY_PERMISIONTIP_MAP.get("bidproject");
                    getView().showErrorNotification(tip);
                    return;
                }
            }
            doBidProcessOp("bidproject");
        }
    }

    /**
     * Passes when the code is granted on the project's org or on its entrustment org. When there
     * is no entrustment org, only the org decides. The org's key is cast to a primitive long.
     */
    private boolean checkOpPermission(String permisionCode, DynamicObject entity, String formId) {
        // 校验招标权限
        String appId = getView().getFormShowParameter().getServiceAppId();
        long orgId = (long) entity.getDynamicObject("org").getPkValue();
        boolean orgHasPermission = PermissionHepler.checkPermission(permisionCode, orgId, appId, formId);
        DynamicObject entrustmentorgunit = entity.getDynamicObject("entrustmentorgunit");
        if (entrustmentorgunit == null) {
            return orgHasPermission;
        }
        Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
        boolean entrustmentorgHasPermission = PermissionHepler.checkPermission(permisionCode, entrustmentorgunitId,
                appId, formId);
        return orgHasPermission || entrustmentorgHasPermission;
    }


    /**
     * Returns a fixed role id string.
     */
    public String getBidAdminRoleID() {
        return "/FFXFSRKI73+";
    }

    /**
     * Replaces the list's data provider so every page it loads gets step status fields.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Created with the service app id, so getBillEntityName resolves the bills of that app.
        args.setListDataProvider(new MyListDataProvider(getView().getFormShowParameter().getServiceAppId()));
    }

    /**
     * For each page it loads, fills the two status text fields and the id/status field, and caches
     * the id/status strings of that page for reFilterByStatus.
     */
    static class MyListDataProvider extends ListDataProvider {

        private String appid;
        /**
         * Without an app id, getBillEntityName falls back to the "bid" prefix.
         */
        public MyListDataProvider()
        {
        }
        public MyListDataProvider(String appid)
        {
            this.appid = appid;
        }

        /**
         * Nine bill types are queried once for the whole page rather than once per row. The cache
         * is written only for pages that are not empty, so an empty page leaves the previous value
         * in place.
         */
        @Override
        public DynamicObjectCollection getData(int startIndex, int endIndex) {
            DynamicObjectCollection rows = super.getData(startIndex, endIndex);
            if (rows.isEmpty()) {
                return rows;
            }
            Set<Object> ids =rows.stream().map(r->r.getPkValue()).collect(Collectors.toSet());

            Map<Object, String> supplierinvitation = getStatusByBillType(ids, getBillEntityName(appid,"supplierinvitation"));
            Map<Object, String> biddocument_edit = getStatusByBillType(ids, getBillEntityName(appid,"biddocument_edit"));
            Map<Object, String> bidpublish = getStatusByBillType(ids, getBillEntityName(appid,"bidpublish"));
            Map<Object, String> answerquestion = getStatusByBillType(ids, getBillEntityName(appid,"answerquestion"));
            Map<Object, String> bidopen = getStatusByBillType(ids, getBillEntityName(appid,"bidopen"));
            Map<Object, String> bidevaluation = getStatusByBillType(ids, getBillEntityName(appid,"bidevaluation"));
            Map<Object, String> bustalk = getStatusByBillType(ids, getBillEntityName(appid,"bustalk"));
            Map<Object, String> decision = getStatusByBillType(ids, getBillEntityName(appid,"decision"));
            Map<Object, String> clarificaiton = getStatusByBillType(ids, getBillEntityName(appid,"clarificaiton"));

            for (DynamicObject row : rows) {
                if (row == null) {
                    continue;
                }

                StringBuffer idAndStatus = new StringBuffer();       // 拼接成字符串保存到idAndStatus 第一个是标段的ID

                Object purprojectID = row.getPkValue();
                String billstatus = row.getString("billstatus");
                String currentStepBillstatus = "";
                idAndStatus.append(row.getPkValue()); // 标段id
                // currentstep is a comma list of step names; each known name takes the status of
                // its bill for this project. BidProject uses the project's own billstatus, and an
                // unknown name or a missing bill gives no status.
                String[] currentSteps = ((String) row.get("currentstep")).split(",");
                StringBuffer tempStatus = new StringBuffer();
                for (String step : currentSteps) {
                    if (StringUtils.isEmpty(step)) {
                        continue;
                    }
                    String status = "";
                    if ("BidProject".equals(step)) {
                        status = billstatus;
                    } else if ("SupplierInvitation".equals(step)) {
                        status = supplierinvitation.get(purprojectID);
                    } else if ("BidDocument".equals(step)) {
                        status = biddocument_edit.get(purprojectID);
                    } else if ("BidPublish".equals(step)) {
                        status = bidpublish.get(purprojectID);
                    } else if ("BidAnswerQuestion".equals(step)) {
                        status = answerquestion.get(purprojectID);
                    } else if ("BidOpen".equals(step)) {
                        status = bidopen.get(purprojectID);
                        // A bid-open status of "p", in either case, is replaced by "INP" before
                        // lookup and caching.
                        if (StringUtils.equalsIgnoreCase(status, "p")) {
                            status = "INP";
                        }
                    } else if ("BidEvaluation".equals(step)) {
                        status = bidevaluation.get(purprojectID);
                    } else if ("BidBustalk".equals(step)) {
                        status = bustalk.get(purprojectID);
                    } else if ("BidDecision".equals(step)) {
                        status = decision.get(purprojectID);
                    } else if ("Clarificaiton".equals(step)) {
                        status = clarificaiton.get(purprojectID);
                    }
                    // The display text joins enum aliases with spaces; a value the enum rejects is
                    // shown raw. Example: steps "BidProject,BidOpen" with statuses "C" and "p"
                    // give tempStatus "C,INP," and idAndStatus "101,C,INP".
                    if (StringUtils.isNotEmpty(status)) {
                        if (StringUtils.isNotEmpty(currentStepBillstatus)) {
                            currentStepBillstatus += " ";
                        }
                        try {
                            currentStepBillstatus = currentStepBillstatus + BillStatusEnum.getAliasByVal(status);
                            String k = status + ","; // 单据状态ID
                            tempStatus.append(k);
                        } catch (IllegalArgumentException e) {
                            currentStepBillstatus = currentStepBillstatus + status;
                            String k = status + ","; // 单据状态 ID
                            tempStatus.append(k);
                        }
                    }
                }
                row.set(CURRENT_BILLNO_PAGE, currentStepBillstatus);
                row.set("rebmcurrentbillno", currentStepBillstatus);
                // A row with no status still gets the separator, so its id/status string is
                // "101,".
                if (StringUtils.isBlank(tempStatus) || tempStatus.length() <= 1) {
                    String k = "," + tempStatus; // 单据状态
                    idAndStatus.append(k);
                } else {                         // "标段ID,招标立项单据状态ID,供应商邀请函单据状态ID,招标文件编制ID,"
                    // The trailing comma left by the loop is dropped.
                    String k = "," + tempStatus.substring(0, tempStatus.length() - 1);
                    idAndStatus.append(k);
                }
                row.set(CURRENT_BILLNO_ROW, idAndStatus);
            }
            // The cache app id is the part of the first row's entity type id before the first
            // underscore.
            String appId = rows.get(0).getString("entitytypeid").split("_")[0];
            List<String> collect= new ArrayList<>();
            for (DynamicObject row :  rows) {
                collect.add(row.getString(CURRENT_BILLNO_ROW));
            }
            if (collect != null && collect.size() > 0) {
                // Overwrites the app cache entry with this page's strings only; reFilterByStatus
                // reads this entry back.
                String toJSONString = JSON.toJSONString(collect);
                IBusinessAppCache appCache = BusinessAppCache.get(appId);
                appCache.put(CURRENT_BILLNO_PAGE, toJSONString);
            }
            return rows;
        }

        /**
         * Maps each project to the status of its newest bill, since loading is ordered by
         * createtime descending and the first status seen is kept. Example: bills "C" then older
         * "A" for project 101 give {101: "C"}. If the newest status is empty, a later non-empty
         * status replaces it.
         */
        private Map<Object, String> getStatusByBillType(Set<Object> purprojectID, String billEntityName) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(billEntityName, "id,billstatus,bidproject",
                    new QFilter[]{new QFilter("bidproject", "in", purprojectID)}, "createtime desc");
            Map<Object, String> result = new HashMap<>();
            if (bills != null && bills.length > 0) {
                for (DynamicObject bill : bills) {
                    Object bidproject = bill.getDynamicObject("bidproject").getPkValue();
                    String billstatus = bill.getString("billstatus");
                    if (!CollectionUtils.isEmpty(result)) {
                        String billStatus = result.get(bidproject);
                        if (StringUtils.isEmpty(billStatus)) {
                            result.put(bidproject, billstatus);
                        }
                    } else {
                        result.put(bidproject, billstatus);
                    }
                }
            }
            return result;
        }


        /**
         * Single-project form: it returns the status of the newest bill, or "" when the project
         * has none.
         */
        private String getStatusByBillType(Object purprojectID,String billEntityName)
        {
            Long purId = Long.parseLong(purprojectID.toString());
            DynamicObject[] bills = BusinessDataServiceHelper.load(billEntityName, "id,billstatus", new QFilter[]{new QFilter("bidproject", "in", purId)},"createtime desc");
            if (bills.length > 0)
            {
                return bills[0].getString("billstatus");
            }
            return "";
        }

        /**
         * "rebm" maps to the "rebm_" prefix and any other app id, null included, maps to "bid_";
         * for example ("bid", "bidopen") gives "bid_bidopen".
         */
        private String getBillEntityName(String appID,String billType)
        {
            String entityName = "";
            if ("rebm".equals(appID)) {
                entityName = "rebm";
            } else {
                entityName = "bid";
            }
            entityName = entityName+ "_"+billType;
            return entityName;
        }
    }

}
