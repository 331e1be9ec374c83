/*
 * Limits and fills the supplier contact on a bill's supplierentry rows. Before the contact
 * selector opens, dealBeforeF7Select works out which business partners the row's supplier maps to.
 * It loads their bos_bizpartneruser records that pass the enable and isadmin filters and limits a
 * single-select list to the users linked to them. At each failing step it shows a message and
 * cancels the selection. After a selection, dealAfterF7Select copies name, phone and, except on
 * the two publish bills, email from the chosen projectpartner onto the same row.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务伙伴用户处理帮助类
 */
public class PartnerUserDealHelper {
    /**
     * Every model access goes through the plug-in's current view.
     */
    private IDataModel myGetModel(AbstractBillPlugIn plugIn) {
        return plugIn.getView().getModel();
    }

    /**
     * 供应商联系人F7选择前，按供应商的商务伙伴用户过滤可选用户
     * @param plugIn
     * @param paramBeforeF7SelectEvent
     */
    public void dealBeforeF7Select(AbstractBillPlugIn plugIn, BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        int row = paramBeforeF7SelectEvent.getRow();
        DynamicObject rowDynamicObject = myGetModel(plugIn).getEntryEntity("supplierentry").get(row);
        String appId = myGetModel(plugIn).getDataEntityType().getAppId();
        String suppliersource = "";
        // The supplier source is checked only for the rebm app; elsewhere it stays empty, which
        // leads to the direct business-partner filter below.
        if ("rebm".equals(appId)) {
            // 部分单据没有这个字段，先做校验。
            IDataEntityProperty dp = rowDynamicObject.getDataEntityType().getProperties().get("suppliersource");
            // If the property exists but holds null, the check is skipped and the source stays
            // empty; only a present but blank value cancels.
            if (dp != null && rowDynamicObject.get("suppliersource") != null) {
                suppliersource = rowDynamicObject.getString("suppliersource");
                if (StringUtils.isBlank(suppliersource)) {
                    plugIn.getView().showConfirm(
                            ResManager.loadKDString("请先选择供应商来源。", "PartnerUserDealHelper_0", "scm-bid-formplugin", new Object[0])
                            , MessageBoxOptions.OK);
                    paramBeforeF7SelectEvent.setCancel(true);
                    return;
                }
            }
        }

        DynamicObject suppliername = rowDynamicObject.getDynamicObject("supplier");

        if (suppliername == null) {
            plugIn.getView().showConfirm(ResManager.loadKDString("请先选择供应商。", "PartnerUserDealHelper_1", "scm-bid-formplugin", new Object[0]),
                    MessageBoxOptions.OK);
            paramBeforeF7SelectEvent.setCancel(true);
            return;
        }

        List<QFilter> customQFilters = new ArrayList<>(6);
        // An empty source and resm_official_supplier both filter on the supplier's own bizpartner,
        // whose key is read directly, so the supplier must have one.
        if (StringUtils.isBlank(suppliersource) || "resm_official_supplier".equals(suppliersource)) {
            /*没有供应商来源或来源为正式供应商时，直接按供应商的商务伙伴过滤*/
            DynamicObject bizpartner = suppliername.getDynamicObject("bizpartner");
            QFilter partnerFile = new QFilter("bizpartner", "=", bizpartner.getPkValue());
            customQFilters.add(partnerFile);
        } else {
            // 区分供应商或潜在供应商
            if ("resm_regsupplier".equals(suppliersource)) {
                // A potential supplier reaches partners through its associatedsupplier rows. Rows
                // without a bizpartner are ignored, and if none remain the selection is cancelled.
                DynamicObjectCollection associatedsupplier = suppliername.getDynamicObjectCollection("associatedsupplier");
                if (associatedsupplier.isEmpty()) {
                    plugIn.getView().showConfirm(ResManager.loadKDString("该潜在供应商没有关联供应商，无法获取商务伙伴用户。",
                            "PartnerUserDealHelper_2", "scm-bid-formplugin", new Object[0])
                            , MessageBoxOptions.OK);
                    paramBeforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Object> idSet = new HashSet<>();
                associatedsupplier.forEach(rowAssocia -> {
                    DynamicObject bizpartner1 = rowAssocia.getDynamicObject("bizpartner");
                    if (bizpartner1 != null) {
                        idSet.add(bizpartner1.getPkValue());
                    }
                });
                if (idSet.isEmpty()) {
                    plugIn.getView().showConfirm(ResManager.loadKDString("该潜在供应商的关联供应商无联系人。", "PartnerUserDealHelper_3", "scm-bid-formplugin", new Object[0]),
                            MessageBoxOptions.OK);
                    paramBeforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter associalFile = new QFilter("bizpartner", "in", idSet);
                customQFilters.add(associalFile);
            } else {
                // Any other source value cancels the selection.
                plugIn.getView().showConfirm(ResManager.loadKDString("供应商来源数据非【resm_official_supplier,resm_regsupplier】。"
                        , "PartnerUserDealHelper_4", "scm-bid-formplugin", new Object[0])
                        , MessageBoxOptions.OK);
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
        }
        // Both source branches end with the same enable = "1" and isadmin = "0" conditions added
        // to the partner filter.
        QFilter enableFile = new QFilter("enable", "=", "1");
        QFilter manageFile = new QFilter("isadmin", "=", "0");
        customQFilters.add(enableFile);
        customQFilters.add(manageFile);

        QFilter[] qFilters = customQFilters.toArray(new QFilter[customQFilters.size()]);
        /*
         * 查找该供应商启用的非管理员商务伙伴用户，取其关联的用户
         */
        DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser",
                "user", qFilters);
        // A null or empty result cancels; otherwise user ids are collected from each record's user
        // field, and empty users are skipped.
        if (bos_bizpartnerusers != null && !(bos_bizpartnerusers.length == 0)) {
            Set<Object> idSet = new HashSet<>(16);
            for (DynamicObject hasUser : bos_bizpartnerusers) {
                DynamicObject user = hasUser.getDynamicObject("user");
                if (user != null) {
                    idSet.add(user.getPkValue());
                }
            }
            if (idSet.size() > 0) {
                // 供应商存在非管理员联系人，同时非管理员联系人的用户也存在
                customQFilters.add(new QFilter("id", "in", idSet));
                // The custom parameters and the id filter on the list show parameter together
                // limit the selector to these users; the cast needs the selector's show parameter
                // to be a ListShowParameter.
                paramBeforeF7SelectEvent.getFormShowParameter().setCustomParam("isOnlyShowExternalUser", Boolean.TRUE);
                paramBeforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "3");
                paramBeforeF7SelectEvent.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
                ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
                // Single selection, so one contact is written per row.
                showParameter.setMultiSelect(false);
            } else {
                // 存在非管理员的业务伙伴用户，但是其关联的用户不存在
                plugIn.getView().showConfirm(ResManager.loadKDString("该供应商有非管理员的商务伙伴用户，但商务伙伴的用户关联的用户却没有。",
                        "PartnerUserDealHelper_8", "scm-bid-formplugin", new Object[0])
                        , MessageBoxOptions.OK);
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
        } else {
            //没有非管理员的商务伙伴用户
            plugIn.getView().showConfirm(ResManager.loadKDString("该供应商没有非管理员商务伙伴用户或无商务伙伴用户。",
                    "PartnerUserDealHelper_7", "scm-bid-formplugin", new Object[0])
                    , MessageBoxOptions.OK);
            paramBeforeF7SelectEvent.setCancel(true);
            return;
        }
    }

    /**
     * 选择联系人后，带出联系人姓名、电话和邮箱。
     *
     * @param afterF7SelectEvent
     * @param plugIn
     */
    public void dealAfterF7Select(AbstractBillPlugIn plugIn, AfterF7SelectEvent afterF7SelectEvent) {
        int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();

        DynamicObjectCollection rows = myGetModel(plugIn).getEntryEntity("supplierentry");
        DynamicObject row = rows.get(currentRowIndex);
        DynamicObject newPartner = row.getDynamicObject("projectpartner");
        // With no projectpartner chosen, the row is left unchanged.
        if (newPartner == null) {
            return;
        }

        // 获取并带出邮箱和联系人电话。
        String fullName = newPartner.getString("username");
        String phone = newPartner.getString("phone");
        String email = newPartner.getString("email");

        // Contact name and phone are overwritten from the selected record on every selection.
        row.set("suppliercontact", new LocaleString(fullName));
        row.set("contactphone", phone);
        String entityId = plugIn.getView().getEntityId();
        // Bills with entity rebm_bidpublish or bid_bidpublish keep their email value; all other
        // bills get the selected record's email.
        if ("rebm_bidpublish".equals(entityId)
                || entityId.equals("bid_bidpublish")) {
            // 发布单不带出邮箱
        } else {
            row.set("email", email);
        }
    }
}
