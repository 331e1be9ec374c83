/*
 * Narrows the mobile invitation list to bills not in status X or XX and, for users who are not bid
 * admins, to invitations addressed to their own expert record; a user without an expert record
 * gets a filter on expert id -1.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.CommonUtil;

public class BidAssInviteMobListPlugin extends AbstractMobListPlugin {
    public void setFilter(SetFilterEvent e) {

        Long userId = RequestContext.get().getCurrUserId();
        // The app id comes from the view's service app and prefixes the expert entity, so bid
        // gives bid_proficient.
        String appId = getFromAppId();

        // 判断是否随机专家库维护人员
        boolean adminFlag = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());

        // 不显示作废的单据
        Set<String> statusSet = new HashSet<String>(2);
        statusSet.add("X");
        statusSet.add("XX");
        // Both statuses are excluded in one not-in filter.
        e.getQFilters().add(new QFilter("billstatus", "not in", statusSet));

        // 不是系统管理员帐号
        if (!adminFlag) {
            // 过滤专家
            DynamicObject bidProficient = BusinessDataServiceHelper.loadSingle(appId + "_proficient",
                    "id",
                    new QFilter[]{new QFilter("proficientname", "=", userId),
                            new QFilter("entitytypeid", "=", appId + "_proficient")});
            // 如果可以获取到专家，则进行专家过滤
            if(bidProficient != null) {
                e.getQFilters().add(
                        new QFilter("expertid", "=", bidProficient.getPkValue()));
            }
            else {// 如果当前帐号没有被认定为专家的话，则过滤掉所有数据
                e.getQFilters().add(
                        new QFilter("expertid", "=", -1L));
            }
        }
    }

    public String getFromAppId() {
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        return appId;
    }
}
