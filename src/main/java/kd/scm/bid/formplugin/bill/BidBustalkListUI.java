/*
 * Drives the list view of business negotiation bills (entity bid_bustalk): it gates list
 * operations and hyperlink clicks, opens related forms, and refreshes the list once work is done.
 * Most checks run in beforeDoOperation against the first selected row, loaded through getBustalk.
 * These checks cover the project stage, unfinished re-return bills, tender document approval,
 * per-organization permission codes and bill status; a failing check shows a notification and
 * cancels the operation. The custom delete needs two passes through beforeDoOperation, tied
 * together by the page cache key agreeDelete and the confirm callback. The stop-time dialog
 * reports back through closedCallBack, and afterDoOperation runs follow-up work once unaudit or
 * submit has succeeded.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidBustalkUtil;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * @desc: 商务谈判列表插件
 */
public class BidBustalkListUI extends AbstractListPlugin {

    /**
     * Field name of the current-step hyperlink column; clicking it opens the project process form
     * instead of the bill.
     */
    private static final String KEY_CURRENTSTEP = "bidproject_currentstep";
    /**
     * Property path passed to the service so that the loaded negotiation bill includes its project
     * id, which the step hyperlink needs.
     */
    private static final String BIDPROJECT_ID = "bidproject.id";
    /**
     * Service for loading negotiation bills, checking rounds and creating the next one; each
     * plugin instance gets its own.
     */
    private IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();
    /**
     * Shared validators and follow-up actions for submit and unaudit, used both before and after
     * those operations.
     */
    private BidBustalkUtil bidBustalkUtil = new BidBustalkUtil();

    /**
     * Refreshes the list after a bill opened from it closes, so status changes made in the bill
     * show up at once.
     */
    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
        ((IListView) this.getView()).refresh();
    }

    /**
     * 获取appId
     */
    public String getAppId() {
        // The service app id is the key every system parameter and permission lookup in this
        // plugin is made under.
        String appName = this.getView().getFormShowParameter().getServiceAppId();
        return appName;
    }

    /**
     * Records in the page cache which organization in the current list filter has the "enable"
     * parameter switched on.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        IPageCache pageCache = getView().getPageCache();
        // The cache entry is reset to an empty string on every filter pass, so an organization
        // remembered from an earlier filter cannot outlive a change of filter.
        pageCache.put("bidproject_org", "");
        // If several bidproject.org filters are present, each enabled one overwrites the cache in
        // turn, so the last one wins.
        for (QFilter qFilter : qFilters) {
            if (qFilter.getProperty().equals("bidproject.org")) {
                // Only the first org in a multi-org filter is considered. A parameter never saved
                // reads its default.
                List orgIds = (List) qFilter.getValue();
                Object systemParameterValue = SystemParamHelper.getSystemParameterValue(this.getAppId(), Long.valueOf(orgIds.get(0).toString()), "enable");
                // The parameter value is cast straight to Boolean, so the org value must come back
                // as a Boolean here.
                if ((Boolean) systemParameterValue) {
                    pageCache.put("bidproject_org", orgIds.get(0).toString());
                }
            }
        }
    }

    /**
     * Shows or hides the two online-synergy buttons, set stop time and release letters, based on
     * the root organization's "enable" parameter.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = getView().getFormShowParameter().getServiceAppId();
        // The root organization is read here, while the operations themselves later check each
        // bill's own openonlinesynergy flag.
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            getView().setVisible(Boolean.TRUE, "setstoptime");
            getView().setVisible(Boolean.TRUE, "releaseletters");
        } else {
            getView().setVisible(Boolean.FALSE, "setstoptime");
            getView().setVisible(Boolean.FALSE, "releaseletters");
        }
    }

    /**
     * Form id of the project process page opened from the current-step hyperlink; the hyperlink
     * handler reads it through this method.
     */
    public String getOpenFormId() {
        return "bid_projectprocess";
    }

    /**
     * 列表超链接事件
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Current-step link: the default hyperlink action is cancelled and the project process
        // form opens in its place.
        if (StringUtils.equals(KEY_CURRENTSTEP, args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            // Loads the bill with the project id field so that bidproject.id can be read off it
            // for the custom parameter.
            DynamicObject bustalk = bidBustalkService.getBustalkById((Long) id, BIDPROJECT_ID);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getOpenFormId());
            // 主键id
            showParameter.setCustomParam("bidProjectId", bustalk.get("bidproject.id"));
            // 弹出方式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 页面状态 0-新增，1-编辑，2-浏览
            showParameter.setStatus(OperationStatus.VIEW);
            // Opens as a modal view-only dialog; closing it does not trigger billClosedCallBack
            // because this is a plain form, not a bill.
            this.getView().showForm(showParameter);
        }
        //点击项目名称超链判断当前数据是否在当前阶段
        if (StringUtils.equals("bidproject_name", args.getHyperLinkClickEvent().getFieldName())) {
            // Project-name link: when none of the checks below cancels, the default hyperlink
            // action opens the bill as usual.
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Long primaryKeyValue = (Long) event.getCurrentRow().getPrimaryKeyValue();
            DynamicObject bustalks = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bid_bustalk");
            // currentstep is matched by substring, so it may hold several step names and passes if
            // any allowed one is present.
            String currentstep = bustalks.getString("bidproject.currentstep");
            boolean bidopen = bustalks.getBoolean("bidproject.bidopen");
            // When bids are opened publicly, only the negotiation or decision stage is allowed;
            // otherwise the answer-question stage is accepted as well.
            if (bidopen) {
                if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidDecision")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else {
                if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidAnswerQuestion") && !currentstep.contains("BidDecision")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //判断是否有未办理的重新回标
            boolean exsitBackBid = new ReBackBidUtil( this.getAppId()).checkBackBidFinished(bustalks.getDynamicObject("bidproject").getPkValue());
            if(exsitBackBid){
                this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行商务谈判。", "BidBustalkListUI_1", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        
    }

    /**
     * Checks every list operation against the first selected negotiation bill, and runs custom
     * logic for judge, newdelete, setstoptime, releaseletters and lookletters.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Sets the variable form=List on every operation before any check can cancel it.
        operate.getOption().setVariableValue("form", "List");
        String key = operate.getOperateKey();
        // Null when no row is selected; then all bill-based checks are skipped, but unaudit and
        // submit still pass the null on to their validators.
        DynamicObject bustalk = this.getBustalk(args);
        if (bustalk != null) {
            //判断是否有未办理完成的重新回标单
            if("judge".equals(key)){
                Object bidprojectid = bustalk.getDynamicObject("bidproject").getPkValue();
                boolean exsitBackBid = new ReBackBidUtil( this.getAppId()).checkBackBidFinished(bidprojectid);
                if(exsitBackBid){
                    this.getView().showTipNotification(ResManager.loadKDString("存在未办理完成的重新回标单，请处理完后再进行商务谈判。", "BidBustalkListUI_1", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //判断是否在商务谈判阶段
            if ("newdelete".equals(key) || "judge".equals(key) || "submit".equals(key)
                    || "unsubmit".equals(key) || "audit".equals(key) || "unaudit".equals(key)) {
                Object id = bustalk.getPkValue();
                DynamicObject bustalks = BusinessDataServiceHelper.loadSingle(id, "bid_bustalk");
                String currentstep = bustalks.getString("bidproject.currentstep");
                boolean bidopen = bustalks.getBoolean("bidproject.bidopen");
                if (bidopen) {
                    if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidDecision")) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    if (!currentstep.contains("BidBustalk") && !currentstep.contains("BidAnswerQuestion") && !currentstep.contains("BidDecision")) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的数据未到当前阶段，不允许操作。", "BidBustalkListUI_0", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            //判断是否都为已审核的标书编制
            if (!bidBustalkService.checkBidDocFinished(bustalk.getDynamicObject("bidproject").getLong("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的记录存在未审批的标书编制，不允许操作。", "BidBustalkListUI_2", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (StringUtils.equals(key, "judge")) {
                // -1 stands in for no organization when the list has no selected main
                // organization; otherwise the first one is used.
                long orgId = -1;
                List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                if (mainOrgIds != null && mainOrgIds.size() != 0) {
                   orgId = mainOrgIds.get(0);
                }
                //判断是否有权限
                String appId = this.getView().getFormShowParameter().getServiceAppId();
                // Permission is checked by code against the bill form constant resolved for this
                // plugin class.
                boolean hasPermission = PermissionHepler.checkPermission("QXX0294", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有“商务谈判”的“谈判”功能权限，可能是没有赋予当前组织的操作“谈判”权限，请联系管理员。", "BidBustalkListUI_38", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject org = bustalk.getDynamicObject("org");
                String billstatus = bustalk.getString("billstatus");
                Long bidprojectId = bustalk.getDynamicObject("bidproject").getLong("id");
                // The judge operation itself never runs; every branch below either opens the bill,
                // creates a new round or only shows a message.
                args.setCancel(true);    //主流程终止
                // Saved, not-started and submitted bills open for editing (the modify branch at
                // the bottom); audited bills may spawn a new round; other statuses only get a
                // message or nothing.
                if(!billstatus.equals(BillStatusEnum.SAVE.getVal()) && !billstatus.equals(BillStatusEnum.DISBEGIN.getVal()) && !billstatus.equals(BillStatusEnum.SUBMIT.getVal())){
                    if (billstatus.equals(BillStatusEnum.AUDITING.getVal())) {   //审核中
                        this.getView().invokeOperation("view");
                    } else if (billstatus.equals(BillStatusEnum.AUDITED.getVal())) {    //已审核
                        //判断最新一轮谈判单据是不是已审核，是则可进行下轮谈判
                        boolean isExist = bidBustalkService.findBustalkByUnaudit(bidprojectId);
                        if (isExist) { //value为true的时候存在未审核的谈判记录
                            this.getView().showTipNotification(ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单。", "BidBustalkListUI_4", "scm-bid-formplugin", new Object[0]));
                        } else {
                            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
                            if (openonlinesynergy) {
                                // 获取报价截止时间
                                Date offerstoptime = bustalk.getDate("offerstoptime");
                                // A deadline still in the future means quoting is still open, so
                                // the bill is only viewed; e.g. deadline 10:00 and now 09:30 gives
                                // +1,800,000 ms and leads to view.
                                if (offerstoptime != null && offerstoptime.getTime() - new Date().getTime() > 0) {
                                    this.getView().invokeOperation("view");
                                } else {
                                    // Looks for the newest other online-synergy round of the same
                                    // project with status C; if its quote deadline is still ahead,
                                    // creating another round is blocked.
                                    QFilter qFilter1 = new QFilter("bidproject.id", "=", bidprojectId);
                                    qFilter1.and(new QFilter("billstatus", "=", "C"));
                                    qFilter1.and(new QFilter("openonlinesynergy", "=", true));
                                    qFilter1.and(new QFilter("id", "!=", bustalk.getPkValue()));
                                    DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime,offerstoptime", new QFilter[]{qFilter1}, "createtime desc", 1);
                                    if (dyc.size() > 0 && dyc.get(0).getDate("offerstoptime") != null && dyc.get(0).getDate("offerstoptime").getTime() - new Date().getTime() > 0) {
                                        args.setCancel(true);
                                        this.getView().showTipNotification(ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单。", "BidBustalkListUI_4", "scm-bid-formplugin", new Object[0]));
                                        return;
                                    }
                                    // Once the next round is created, the newest bill of the
                                    // project by createtime is taken to be the new one, and its
                                    // synergy flag is set from the bill org's "enable" parameter.
                                    boolean isSuccess = bidBustalkService.createNextJudge(bidprojectId);
                                    if (isSuccess) {
                                        QFilter qFilter1_1 = new QFilter("bidproject.id", "=", bidprojectId);
                                        DynamicObject[] dyc2 = BusinessDataServiceHelper.load("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy",
                                                new QFilter[]{qFilter1_1}, "createtime desc", 1);
                                        if (dyc2.length > 0) {
                                            Object systemParameterValue = SystemParamHelper.getSystemParameterValue(appId, Long.valueOf(org.getPkValue().toString()), "enable");
                                            DynamicObject dynamicObject = dyc2[0];
                                            // The parameter value is cast to a primitive boolean,
                                            // so it must come back as a Boolean.
                                            dynamicObject.set("openonlinesynergy", (boolean) systemParameterValue);
                                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                        }
                                        this.getView().showSuccessNotification(ResManager.loadKDString("成功生成下一轮谈判。", "BidBustalkListUI_6", "scm-bid-formplugin", new Object[0]));
                                        // The list control billlistap is refreshed so the new
                                        // round appears without a manual reload.
                                        BillList x = (BillList) this.getView().getControl("billlistap");
                                        x.refresh();
                                    } else {
                                        this.getView().showTipNotification(ResManager.loadKDString("查询不到最新一轮商务谈判的数据，请联系管理员处理。", "BidBustalkListUI_7", "scm-bid-formplugin", new Object[0]));
                                    }
                                }
                            } else {
                                // Without online synergy there is no deadline check on this bill
                                // itself, but other open online rounds of the project still block
                                // the new round, as in the branch above.
                                QFilter qFilter1 = new QFilter("bidproject.id", "=", bidprojectId);
                                qFilter1.and(new QFilter("billstatus", "=", "C"));
                                qFilter1.and(new QFilter("openonlinesynergy", "=", true));
                                qFilter1.and(new QFilter("id", "!=", bustalk.getPkValue()));
                                DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime,offerstoptime", new QFilter[]{qFilter1}, "createtime desc", 1);
                                if (dyc.size() > 0 && dyc.get(0).getDate("offerstoptime") != null && dyc.get(0).getDate("offerstoptime").getTime() - new Date().getTime() > 0) {
                                    args.setCancel(true);
                                    this.getView().showTipNotification(ResManager.loadKDString("该招标项存在进行中的商务谈判单，请完成后再生成下一轮谈判单。", "BidBustalkListUI_4", "scm-bid-formplugin", new Object[0]));
                                    return;
                                }
                                // Same follow-up as the synergy branch: create the round, then
                                // copy the org's "enable" parameter onto the newest bill and save
                                // it.
                                boolean isSuccess = bidBustalkService.createNextJudge(bidprojectId);
                                if (isSuccess) {
                                    QFilter qFilter1_1 = new QFilter("bidproject.id", "=", bidprojectId);
                                    DynamicObject[] dyc2 = BusinessDataServiceHelper.load("bid_bustalk", "id,createtime,offerstoptime,openonlinesynergy",
                                            new QFilter[]{qFilter1_1}, "createtime desc", 1);
                                    if (dyc2.length > 0) {
                                        Object systemParameterValue = SystemParamHelper.getSystemParameterValue(appId, Long.valueOf(org.getPkValue().toString()), "enable");
                                        DynamicObject dynamicObject = dyc2[0];
                                        dynamicObject.set("openonlinesynergy", (boolean) systemParameterValue);
                                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                    }
                                    this.getView().showSuccessNotification(ResManager.loadKDString("成功生成下一轮谈判。", "BidBustalkListUI_6", "scm-bid-formplugin", new Object[0]));

                                    BillList x = (BillList) this.getView().getControl("billlistap");
                                    x.refresh();
                                } else {
                                    this.getView().showTipNotification(ResManager.loadKDString("查询不到最新一轮商务谈判的数据，请联系管理员处理。", "BidBustalkListUI_7", "scm-bid-formplugin", new Object[0]));
                                }
                            }
                        }
                    } else if (billstatus.equals(BillStatusEnum.COMPLETE.getVal())) {   //已完成
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的记录谈判状态为已完成，不允许再次谈判。", "BidBustalkListUI_8", "scm-bid-formplugin", new Object[0]));
                    } else if (billstatus.equals(BillStatusEnum.INVALID.getVal())) {    //已作废
                        this.getView().showTipNotification(ResManager.loadKDString("谈判单已作废，不允许再次谈判。", "BidBustalkListUI_9", "scm-bid-formplugin", new Object[0]));
                    }
                } else {
                    // Bills still being prepared (saved, not started or submitted) are opened for
                    // editing instead of creating a new round.
                    this.getView().invokeOperation("modify");
                }
            }
            //自定义删除按钮
            if (StringUtils.equals(key, "newdelete")) {
                // First pass: no flag yet, so the delete is cancelled and a confirm box is shown;
                // confirmCallBack sets the flag on Yes and runs newdelete again.
                String agreeDelete = getPageCache().get("agreeDelete");
                if (null == agreeDelete) {
                    args.setCancel(true);
                    // 注册this为确认回调监听
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("newdelete", this);
                    this.getView().showConfirm(ResManager.loadKDString("请确定是否删除?", "BidBustalkListUI_10", "scm-bid-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    return;
                } else {
                    // Second pass: the flag is cleared first, so the next delete asks again even
                    // if this one is refused below.
                    getPageCache().put("agreeDelete", null);

                    //判断是否有权限
                    long orgId = -1;
                    List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                    if (mainOrgIds != null && mainOrgIds.size() != 0) {
                        orgId = mainOrgIds.get(0);
                    }
                    String appId = this.getView().getFormShowParameter().getServiceAppId();
                    boolean hasPermission = PermissionHepler.checkPermission("QXX0004", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
                    if (!hasPermission) {
                        this.getView().showErrorNotification(ResManager.loadKDString("你没有“商务谈判”的操作“删除”权限，可能是没有赋予当前组织的操作“删除”权限，请联系管理员", "BidBustalkListUI_39", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }


                    String billstatus = bustalk.getString("billstatus");
                    // Only saved or not-started bills may be deleted; every other status is
                    // refused here.
                    if (!billstatus.equals(BillStatusEnum.SAVE.getVal()) && !billstatus.equals(BillStatusEnum.DISBEGIN.getVal())) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的记录为非“未开始”、“暂存”状态，不允许删除。", "BidBustalkListUI_12", "scm-bid-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else {
                        int judgeNum = bustalk.getInt("judge_num");    //谈判轮次
                        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bustalk");   //获取实体对象

                        //删除首轮谈判
                        if (judgeNum == 0) {
                            //取消分录之间的数据关系
                            DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
                            for (DynamicObject bidsection : bidsections) {
                                bidsection.set("supplierentry", null);
                                bidsection.set("supplierdetail", null);
                            }

                            bustalk.set("billstatus", "D");
                            bustalk.set("auditdate", null);
                            bustalk.set("auditor", null);
                            // The save goes through the metadata type fetched above rather than
                            // through a normal save operation.
                            BusinessDataServiceHelper.save(type, new Object[]{bustalk});

                            // The standard delete is cancelled because the work has already been
                            // done here.
                            args.setCancel(true);
                            BillList x = (BillList) this.getView().getControl("billlistap");
                            x.refresh();

                            //手动维护多商务谈判单日志表
                            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("删除", "BidBustalkListUI_13", "scm-bid-formplugin", new Object[0]), ResManager.loadKDString("删除首次谈判成功。", "BidBustalkListUI_40", "scm-bid-formplugin", new Object[0]));
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BidBustalkListUI_15", "scm-bid-formplugin", new Object[0]));
                        } else {
                            //删除其余轮次谈判
                            BusinessDataServiceHelper.delete(type, new Object[]{bustalk.getPkValue()});

                            args.setCancel(true);
                            BillList x = (BillList) this.getView().getControl("billlistap");
                            x.refresh();
                            //手动维护多商务谈判单日志表
                            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("删除", "BidBustalkListUI_13", "scm-bid-formplugin", new Object[0])
                                    , String.format(ResManager.loadKDString("删除第%s轮谈判成功。", "BidBustalkListUI_41", "scm-bid-formplugin", new Object[0])
                                    , judgeNum + 1));

                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BidBustalkListUI_15", "scm-bid-formplugin", new Object[0]));
                        }
                    }
                }
            }

            // Audit is allowed only from the submitted status; otherwise it is cancelled with a
            // message.
            if (StringUtils.equals(key, "audit")) {
                String billstatus = bustalk.getString("billstatus");
                if (!billstatus.equals(BillStatusEnum.SUBMIT.getVal())) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的记录为非“已提交”状态，不允许审核。", "BidBustalkListUI_17", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // Leaves the operation to run, since no earlier check in this call has
                    // cancelled it on this path.
                    args.setCancel(false);
                }
            }
        }

        // The unaudit and submit validators run even when no row is selected, in which case they
        // receive a null bill.
        if (StringUtils.equals(key, "unaudit")) {
            bidBustalkUtil.validatorUnaudit(this.getView(), args, bustalk);
        }
        if (StringUtils.equals(key, "submit")) {
            bidBustalkUtil.validatorSubmit(this.getView(), args, bustalk);
        }

        // 调整报价截止时间
        if (StringUtils.equals(operate.getOperateKey(), "setstoptime")) {
            if (bustalk == null) {
                return;
            }
            //判断是否有权限
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            boolean hasPermission = PermissionHepler.checkPermission("SWTP001", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有“商务谈判”的“调整截止时间”功能权限，可能是没有赋予当前组织的操作“调整截止时间”权限，请联系管理员。", "BidBustalkListUI_42", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 开启线上协同
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            if (!openonlinesynergy) {
                this.getView().showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许调整截止时间。", "BidBustalkListUI_43", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!"C".equals(bustalk.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持对已审核的数据调整截止时间。", "BidBustalkListUI_44", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Long bidprojectId = bustalk.getDynamicObject("bidproject").getLong("id");
            boolean isExist = bidBustalkService.findBustalkByUnaudit(bidprojectId);
            if (isExist) { //isExist为true的时候存在未审核的谈判记录
                this.getView().showTipNotification(ResManager.loadKDString("当前所选数据已发生后续业务，不允许调整截止时间。", "BidBustalkListUI_45", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断是不是最新一轮谈判
            QFilter qFilter1 = new QFilter("bidproject.id", "=", bidprojectId);
            qFilter1.and(new QFilter("billstatus", "=", "C"));
            DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime", new QFilter[]{qFilter1}, "createtime desc", 1);
            if (dyc.size() > 0 && !bustalk.getPkValue().toString().equals(dyc.get(0).getString("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前所选数据已发生后续业务，不允许调整截止时间。", "BidBustalkListUI_45", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The form prefix is the part of entitytypeid before the first underscore, e.g. "x_y"
            // gives form "x_setstoptime"; a blank value falls back to "bid".
            String entitytypeid = bustalk.getString("entitytypeid");
            if (StringUtils.isBlank(entitytypeid)) {
                entitytypeid = "bid";
            } else {
                entitytypeid = entitytypeid.split("_")[0];
            }
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setFormId(entitytypeid + "_setstoptime");
            para.setCaption(ResManager.loadKDString("调整截止时间", "BidBustalkListUI_22", "scm-bid-formplugin", new Object[0]));
            // The current quote deadline is passed as epoch milliseconds, and the dialog result
            // comes back through closedCallBack under the action id setstoptime.
            para.setCustomParam("oldstoptime", bustalk.getDate("offerstoptime").getTime());
            para.setCustomParam("bustalkid", bustalk.getPkValue());
            CloseCallBack callBack = new CloseCallBack(this, "setstoptime");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }

        // 发布邀约函
        if (StringUtils.equals(operate.getOperateKey(), "releaseletters")) {
            if (bustalk == null) {
                return;
            }
            //判断是否有权限
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            boolean hasPermission = PermissionHepler.checkPermission("SWTP002", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有“商务谈判”的“发布邀约函”功能权限，可能是没有赋予当前组织的操作“发布邀约函”权限，请联系管理员。", "BidBustalkListUI_46", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!"C".equals(bustalk.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持对已审核的商务谈判单据发布邀约函。", "BidBustalkListUI_47", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billstatus = bustalk.getString("billstatus");
            if (!StringUtils.equals("C", billstatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("非已审核不允许发布邀请函。", "BidBustalkListUI_48", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            if (!openonlinesynergy) {
                this.getView().showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许发布邀约函。", "BidBustalkListUI_49", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 获取报价截止时间
            Date offerstoptime = bustalk.getDate("offerstoptime");
            // 判断是否超过报价截止时间
            if (offerstoptime == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("报价截止时间为空，不允许此操作。", "BidBustalkListUI_50", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // A deadline equal to now counts as passed, because a difference of zero is rejected.
            if (offerstoptime.getTime() - new Date().getTime() <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前所选数据已到达报价截止时间，不允许发布邀约函。", "BidBustalkListUI_51", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Long bidprojectId = bustalk.getDynamicObject("bidproject").getLong("id");
            //判断该商务谈判单是否是最新一轮
            QFilter qFilter1 = new QFilter("bidproject.id", "=", bidprojectId);
            qFilter1.and(new QFilter("billstatus", "=", "C"));
            DynamicObjectCollection dyc = QueryServiceHelper.query("bid_bustalk", "id,createtime", new QFilter[]{qFilter1}, "createtime desc", 1);
            if (dyc.size() > 0 && !bustalk.getPkValue().toString().equals(dyc.get(0).getString("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前所选数据已发生后续业务，不允许发布邀约函。", "BidBustalkListUI_52", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String entitytypeid = bustalk.getString("entitytypeid");
            if (StringUtils.isBlank(entitytypeid)) {
                entitytypeid = "bid";
            } else {
                entitytypeid = entitytypeid.split("_")[0];
            }
            // 判断是否已经添加了商务谈判邀约函
            boolean bustalkid = QueryServiceHelper.exists(entitytypeid + "_negotiate_invite",
                    new QFilter[]{new QFilter("bustalkid", "=", bustalk.getPkValue())});
            if (bustalkid) {
                this.getView().showErrorNotification(ResManager.loadKDString("已经添加了商务谈判邀约函，请查看邀约函。", "BidBustalkListUI_53", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            BillShowParameter para = new BillShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setFormId(entitytypeid + "_negotiate_invite");
            para.setCaption(ResManager.loadKDString("商务谈判邀约函", "BidBustalkListUI_31", "scm-bid-formplugin", new Object[0]));
            para.setCustomParam("bustalkid", bustalk.getPkValue());
            // The full entitytypeid is passed on, not the prefix cut from it.
            para.setCustomParam("entitytypeid", bustalk.getString("entitytypeid"));
            this.getView().showForm(para);
        }

        // 查看邀约函
        if (StringUtils.equals(operate.getOperateKey(), "lookletters")) {
            if (bustalk == null) {
                return;
            }
            //判断是否有权限
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if (mainOrgIds != null && mainOrgIds.size() != 0) {
                orgId = mainOrgIds.get(0);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            boolean hasPermission = PermissionHepler.checkPermission("SWTP003", orgId, appId, FormTypeConstants.getFormConstant("bustalk", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有“商务谈判”的“查看邀约函”功能权限，可能是没有赋予当前组织的操作[查看邀约函]权限，请联系管理员。", "BidBustalkListUI_54", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
            if (!openonlinesynergy) {
                this.getView().showErrorNotification(ResManager.loadKDString("未启用线上协同，不允许查看邀约函。", "BidBustalkListUI_55", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String entitytypeid = bustalk.getString("entitytypeid");
            if (StringUtils.isBlank(entitytypeid)) {
                entitytypeid = "bid";
            } else {
                entitytypeid = entitytypeid.split("_")[0];
            }
            boolean bustalkid = QueryServiceHelper.exists(entitytypeid + "_negotiate_invite",
                    new QFilter[]{new QFilter("bustalkid", "=", bustalk.getPkValue())});
            if (!bustalkid) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有关联的商务谈判邀约函，请发布邀约函。", "BidBustalkListUI_56", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Opens in a new main tab as a list, with the bill id passed as a custom parameter.
            ListShowParameter para = new ListShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setBillFormId(entitytypeid + "_negotiate_invite");
            para.setCaption(ResManager.loadKDString("商务谈判邀约函列表", "BidBustalkListUI_35", "scm-bid-formplugin", new Object[0]));
            para.setCustomParam("bustalkid", bustalk.getPkValue());
            this.getView().showForm(para);
        }
    }

    /**
     * Loads only the first selected row through the service; the remaining rows of a
     * multi-selection are ignored by every check.
     */
    private DynamicObject getBustalk(BeforeDoOperationEventArgs args) {
        if (null != args.getListSelectedData() && args.getListSelectedData().size() > 0) {
            Long id = (Long) args.getListSelectedData().get(0).getPrimaryKeyValue();
            DynamicObject bustalk = bidBustalkService.getBustalkById(id);
            return bustalk;
        } else {
            return null;
        }
    }

    /**
     * Runs the follow-up steps only after the operation has succeeded, so a failed unaudit or
     * submit changes nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 反审核回退对应核价单、决策单、谈判单
        String key = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(key, "unaudit")) {
            // 操作成功的才能进行回退
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                String appId = this.getView().getFormShowParameter().getServiceAppId();
                // After a successful unaudit, the helper is given the model, the view and the app
                // id to roll back the related price, decision and negotiation bills.
                this.bidBustalkUtil.unauditPriceToDecision(this.getModel(), this.getView(), appId);
            }
        }
        if (StringUtils.equals(key, "submit")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                // Uses the first selected row, matching the single-bill checks made before the
                // operation.
                long id = (long) rows.get(0).getPrimaryKeyValue();
                // Passes nulls for the last two arguments once the submit has succeeded.
                this.bidBustalkUtil.setBustalkAuditor(id, null, null);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the newdelete confirm is handled: Yes stores the flag and replays the operation,
        // anything else clears the flag so no delete happens.
        if ("newdelete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("agreeDelete", "yes");
                this.getView().invokeOperation("newdelete");
            } else {
                this.getPageCache().put("agreeDelete", null);
            }
        }
    }

    /**
     * 关闭回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 调整截止时间
        if ("setstoptime".equals(actionId)) {
            // The stop-time dialog returns a map with isok and newstoptime; newstoptime is
            // formatted only when isok is true.
            Map<String, Object> map = (Map) closedCallBackEvent.getReturnData();
            Boolean isok = (Boolean) map.get("isok");
            Date newstoptime = (Date) map.get("newstoptime");
            if (isok) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("报价截止时间成功调整为：%s。", "BidBustalkListUI_36", "scm-bid-formplugin", new Object[0]), newstoptime.toLocaleString()));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("调整报价截止时间取消或失败。", "BidBustalkListUI_57", "scm-bid-formplugin", new Object[0]));
            }
        }
    }

}
