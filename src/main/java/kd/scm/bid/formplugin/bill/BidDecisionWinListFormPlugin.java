/*
 * Supplier-portal list of bid decision results. A custom data provider rescales each row's tax
 * rate. setFilter keeps only rows where the supplier passed in the "supperid" custom parameter is
 * recommended, and widens any bill-status filter to include signed states. On a hyperlink click,
 * the selected decision's bid project is checked against the set of project ids the current user
 * may handle, and the click is cancelled if it is not in that set. The permission lookup uses the
 * static project service shared by all instances.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.CommonUtil;

/**
 * @Description 定标结果（供应商门户）
 */
public class BidDecisionWinListFormPlugin extends AbstractListPlugin {
    /**
     * Static and shared by every plugin instance; getPreusernessForId uses it only for users who
     * are not bid admins.
     */
    public static IBidProjectService projectService = new BidProjectServiceImpl();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page the list loads goes through MyListDataProvider, so the rate scaling in
        // getData applies to each fetched page.
        args.setListDataProvider( new MyListDataProvider());
    }

    class MyListDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int start, int limit){
            DynamicObjectCollection data = super.getData(start, limit);
            // A null or empty page is returned unchanged.
            if(data == null || data.size()<1){
                return data;
            }
            for(DynamicObject row : data){
                // The stored rate is a fraction and is scaled to a percentage for display only,
                // e.g. 0.13 becomes 13; rows with no stored rate are left as they are.
                BigDecimal finalTaxRate = row.getBigDecimal("bidsection.supplierentry.finaltaxrate");
                if(finalTaxRate != null){
                    row.set("bidsection.supplierentry.finaltaxrate",finalTaxRate.multiply(new BigDecimal(100)));
                }
            }
            return data;
        }

    }
    /**
     * 点击超链接时校验当前用户是否有对应招标立项的业务经办权限，无权限则取消打开
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        String formId = list.getBillFormId();
        String ObjectId = "";
        String bidFormId = "";
        // The list's form id picks the matching pair of forms, e.g. "bid_decisionwinning" uses the
        // bid forms and anything without "bid" uses the rebm forms.
        if(formId.contains("bid")){
            ObjectId = "bid_decisionwinning";
            bidFormId = "bid_project";
        }else{
            ObjectId = "rebm_decisionwinning";
            bidFormId = "rebm_project";
        }
        // The app id is the text before the first underscore, e.g. "rebm_decisionwinning" gives
        // "rebm". The permission set is built on each click, before the selected row is read.
        Set<Long> preuserness = getPreusernessForId(bidFormId, formId.split("_")[0]);
        ListSelectedRow sr =  ((IListView)getView()).getCurrentSelectedRowInfo();
        Object bidDecisionWinId = sr.getPrimaryKeyValue();
        // With no selected primary key, the click goes ahead without any check.
        if(bidDecisionWinId != null){
            DynamicObject bidproject = null;
            DynamicObject decisionwinning = BusinessDataServiceHelper.loadSingle(bidDecisionWinId,ObjectId);
            if(decisionwinning  != null){
                bidproject = decisionwinning.getDynamicObject("bidproject");
            }
            // If the decision or its project cannot be loaded, the click is allowed. Otherwise the
            // project key is parsed to a Long so it can match the Long ids in the permission set.
            if(bidproject != null && !preuserness.contains(Long.valueOf(bidproject.getPkValue().toString()))){
                getView().showErrorNotification(ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。",
                        "BidDecisionWinListFormPlugin_0", "scm-bid-formplugin", new Object[0]));
                // Cancelling stops the linked bill from opening after the error is shown.
                args.setCancel(true);
                return;
            }
        }

    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList list = (BillList) e.getSource();
        String formId = list.getBillFormId();
        // 从传参获取供应商id
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object supperid = customParams.get("supperid");
        List<QFilter> allFilters = e.getQFilters();
        // The supplier filter is added only when the list has a form id. It keeps rows where the
        // passed supplier appears as recommended in a section's supplier entry.
        if(StringUtils.isNotBlank(formId)){
            QFilter filters = new QFilter("bidsection.supplierentry.supplier", "=",supperid)
                    .and("bidsection.supplierentry.isrecommended", "=", Boolean.TRUE);
            allFilters.add(filters);
        }
        // Any existing billstatus filter is OR-ed with SIGNED and PARTSIGNED. For example, a
        // filter on one status also lists decisions that are signed or partly signed.
        for (QFilter qFilter : allFilters) {
            String property = qFilter.getProperty();
            if ("billstatus".equals(property)) {
                qFilter.or(new QFilter("billstatus", "=",BillStatusEnum.SIGNED.getVal()))
                        .or(new QFilter("billstatus", "=",BillStatusEnum.PARTSIGNED.getVal()));
            }
        }

    }

    public Set<Long> getPreusernessForId(String formId,String appId){
        /**
         * 如果是招标管理员则返回全部项目，否则按当前用户的业务经办权限过滤招标立项
         */
        String userId  = RequestContext.get().getUserId();
        boolean isAdmin = CommonUtil.isBidAdmin(appId,RequestContext.get().getCurrUserId());
        // Non-admins get project ids as strings from the permission service under code "08". Each
        // id is parsed with Long.parseLong, which throws on a non-numeric id.
        if(!isAdmin){
            Set<String> bidProIds = projectService.generatorPermissionFilter(userId, "08");
            Set<Long> collect = bidProIds.stream().map(item -> Long.parseLong(item)).collect(Collectors.toSet());
            return collect;
        }else{
            // Admins get the id of every project in the given form. The id != -1 condition is the
            // only filter applied.
            DynamicObject[] loads = BusinessDataServiceHelper.load(formId,"id",
                    new QFilter[]{new QFilter("id", "!=", Integer.valueOf(-1))});
            return Arrays.stream(loads).map(load ->load.getLong("id")).collect(Collectors.toSet());
        }
    }


    /**
     * Returns one of two fixed role id strings, chosen by whether the app id contains "bid".
     */
    public String getBidAdminRoleID(String appId) {
        if (appId.contains("bid")) {
            return "/FFXFSRKI73+";
        } else {
            return "/V6OAY0JH+8R";
        }
    }
}
