/*
 * Restricts an invitation list to the rows the current user may see, and guards opening a summary
 * bill from its list link. setFilter reads the app prefix and form key from the list's bill form
 * id and then adds filters. On the invitation list, non-admins see only rows whose expert is the
 * expert record linked to their user. On any other list, non-admins see only rows they created.
 * billListHyperLinkClick acts only on the summary list: it cancels the link when several rows are
 * selected or when the permission check fails for the selected bill's org.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

public class BidAssInviteFilterListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = param.getBillFormId();
        // The bill form id must hold an underscore: "bid_bidassinvite" gives appId "bid" and
        // billForm "bidassinvite", and an id without one fails on the [1] index.
        String appId = billFormId.split("_")[0];
        String billForm = billFormId.split("_")[1];

        Long userId = RequestContext.get().getCurrUserId();

        // 判断是否随机专家库维护人员
        boolean adminFlag = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());

        if (StringUtils.equals(billForm, "bidassinvite")) {
            // 不显示作废的单据
            e.getQFilters().add(new QFilter("billstatus", "!=", "X"));

            // 不是系统管理员帐号
            if (!adminFlag) {
                // 过滤专家
                DynamicObject bidProficient = BusinessDataServiceHelper.loadSingle(appId + "_proficient",
                        "id",
                        new QFilter[]{new QFilter("proficientname", "=", userId),
                                new QFilter("entitytypeid", "=", appId + "_proficient")});
                // 如果可以获取到专家，则进行专家过滤
                if(bidProficient != null) {
                    // The expert record's primary key is matched against each row's expertid, so a
                    // user sees only invitations addressed to that expert.
                    e.getQFilters().add(
                            new QFilter("expertid", "=", bidProficient.getPkValue()));
                }
                else {// 如果当前帐号没有被认定为专家的话，则过滤掉所有数据
                    e.getQFilters().add(
                            new QFilter("expertid", "=", -1L));
                }
            }
        }
        else {
            // 不是系统管理员帐号
            if (!adminFlag) {
                // 录入人 = 当前用户
                e.getQFilters().add(new QFilter("creator", "=", userId));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = param.getBillFormId();
        String billForm = billFormId.split("_")[1];

        // Only the summary list is checked here; clicks on other lists pass through with no check.
        if (StringUtils.equals(billForm, "bidassinvitesum")) {
            ListSelectedRowCollection collList = ((IListView) this.getView()).getSelectedRows();
            if (!collList.isEmpty()) {
                // Several selected rows cancel the click, because the check below reads just the
                // first selected row.
                if (collList.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许多选。", "BidAssInviteFilterListPlugin_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            String operateKey = args.getFieldName();
            if (StringUtils.equals("billno", operateKey)){
                if(!collList.isEmpty()) {
                    // The bill is reloaded by the selected row's key to read its entity type and
                    // org.
                    DynamicObject bidAss = BusinessDataServiceHelper.loadSingle(collList.get(0).getPrimaryKeyValue(), billFormId);
                    if (bidAss != null) {
                        String appId = bidAss.getString("entitytypeid").split("_")[0];
                        DynamicObject org = bidAss.getDynamicObject("org");
                        // A bill with no org is checked against org id -1.
                        Long orgId = -1L;
                        if (org != null) {
                            orgId = org.getLong("id");
                        }

                        // The permission item code is passed with the bill's org, its app and the
                        // app-qualified form key, such as bid_bidassinvitesum; a false result
                        // cancels the link.
                        boolean hasPermission = PermissionHepler.checkPermission("QXX0001", orgId, appId, appId + "_" + billForm);
                        if (!hasPermission) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("您无单据查看权限，请联系管理员。", "BidAssInviteFilterListPlugin_2", "scm-bid-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }
}
