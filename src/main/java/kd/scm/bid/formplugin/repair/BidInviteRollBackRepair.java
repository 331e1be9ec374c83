/*
 * Lets a user pick a bid project, one of its sections and some suppliers, and after a successful
 * save rolls those suppliers back on the project's supplier invitation. Picking a project clears
 * the section and supplier fields, then fills the section drop-down from the invitation's section
 * entries. The supplier picker is limited to suppliers listed under the chosen section, as invited
 * or enrolled. On save, the project's bid mode decides whether those suppliers are removed from
 * the section or reset to unconfirmed, and every entity name is built from the prefix that
 * getAppId returns.
 */
package kd.scm.bid.formplugin.repair;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BidInviteRollBackRepair extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String BIDPROJECT = "bidproject";
    private static final String SECTION = "section";
    private static final String SUPPLIER = "supplier";

    @Override
    public void registerListener(EventObject e) {
        // Both lookup fields send their picker events to beforeF7Select below; section is a
        // drop-down, so it gets no listener.
        super.registerListener(e);
        BasedataEdit bidproject = this.getControl(BIDPROJECT);
        bidproject.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getControl(SUPPLIER);
        supplier.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // This is a reference comparison, so only the same object, or null on both sides, skips
        // the reset.
        if (newValue == oldValue) {
            return;
        }
        String name = e.getProperty().getName();
        if (BIDPROJECT.equals(name)) {
            projectChanged(newValue);
        }
    }

    /**
     * 商务信息变更后操作
     */
    protected void projectChanged(Object newValue) {
        // Section and suppliers are cleared before any lookup, so clearing the project, or picking
        // one with no invitation, leaves both empty.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        /// 包名称、供应商
        this.getModel().setValue(SECTION, null);
        // The supplier collection is cleared on the data entity itself rather than through
        // setValue, which is why the supplier field is refreshed explicitly at the end.
        dataEntity.getDynamicObjectCollection(SUPPLIER).clear();
        if (newValue == null) {
            return;
        }
        // 供应商邀请
        DynamicObject invitation = this.getSupplierInvitation(((DynamicObject) newValue).getPkValue());
        if (invitation == null) {
            return;
        }
        DynamicObjectCollection bidsection = invitation.getDynamicObjectCollection("bidsection");
        ComboEdit comboEdit = this.getControl("section");
        List<ComboItem> comboItemList = new ArrayList<>();
        // Each section entry becomes one drop-down item whose caption and value are both its name,
        // for example "Lot 1" stored as "Lot 1". Later code therefore matches sections by name
        // string, not by entry id.
        bidsection.forEach(section -> {
            String sectionname = section.getString("sectionname");
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(sectionname));
            comboItem.setValue(sectionname);
            comboItemList.add(comboItem);
        });
        comboEdit.setComboItems(comboItemList);
        this.getView().updateView("section");
        this.getView().updateView("supplier");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // The property name decides which filter is added; other fields get no extra filter.
        switch (name) {
            case BIDPROJECT:
                bidprojectF7Selected(customQFilters);
                break;
            case SUPPLIER:
                supplierF7Selected(customQFilters);
                break;
            default:
                break;
        }
    }

    /**
     * 供应商F7过滤
     *
     * @param customQFilters 过滤集合
     */
    protected void supplierF7Selected(List<QFilter> customQFilters) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String section = dataEntity.getString(SECTION);
        DynamicObject bidProject = dataEntity.getDynamicObject(BIDPROJECT);
        // Until both a project and a section are chosen, an id = -1 filter keeps the supplier list
        // empty.
        if (section == null || bidProject == null) {
            customQFilters.add(new QFilter("id", "=", -1L));
        } else {
            DynamicObject invitation = this.getSupplierInvitation(bidProject.getPkValue());
            // When the project has no invitation in status A or D, no filter is added here.
            if (invitation == null) {
                return;
            }
            DynamicObjectCollection bidsection = invitation.getDynamicObjectCollection("bidsection");
            // Supplier ids are gathered from two places for the chosen section: invited suppliers
            // in bidsection/supplierentry and enrolled suppliers in
            // bidenrollsection/supplierenrollentry. The set keeps a supplier that appears in both
            // only once.
            Set<Object> supplierIdSet = new HashSet<>();
            bidsection.stream()
                    .filter(item -> StringUtils.equals(section, item.getString("sectionname")))
                    .forEach(entry -> {
                        DynamicObjectCollection supplierentry = entry.getDynamicObjectCollection("supplierentry");
                        supplierentry.forEach(sentry -> supplierIdSet.add((sentry.getDynamicObject("supplier").getPkValue())));
                    });
            DynamicObjectCollection bidenrollsection = invitation.getDynamicObjectCollection("bidenrollsection");
            bidenrollsection.stream()
                    .filter(item -> StringUtils.equals(section, item.getString("entrysectionname")))
                    .forEach(entry -> {
                        DynamicObjectCollection supplierentry = entry.getDynamicObjectCollection("supplierenrollentry");
                        supplierentry.forEach(sentry -> supplierIdSet.add((sentry.getDynamicObject("enrollsupplier").getPkValue())));
                    });
            // If no entry matches the section name, the set is empty and the "in" filter has no
            // ids to offer.
            customQFilters.add(new QFilter("id", "in", supplierIdSet));
        }
    }

    /**
     * 商务信息过滤
     *
     * @param customQFilters 过滤集合
     */
    protected void bidprojectF7Selected(List<QFilter> customQFilters) {
        // Only projects that have a supplier invitation in status A or D are offered. These are
        // the same statuses getSupplierInvitation filters on, so a chosen project can load its
        // invitation.
        DynamicObjectCollection invitations = QueryServiceHelper.query(this.getAppId() +
                "_" + "supplierinvitation", BIDPROJECT, new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "D"})});
        Set<Long> bidprojectIdSet = invitations.stream().map(item -> item.getLong(BIDPROJECT))
                .collect(Collectors.toSet());
        customQFilters.add(new QFilter("id", "in", bidprojectIdSet));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A null operation result is treated as success.
        if ("save".equals(operateKey) && (args.getOperationResult() == null
                || args.getOperationResult().isSuccess())) {
            rollBackSupplierInvitation();
        }
    }

    /**
     * 供应商邀请处理
     */
    protected void rollBackSupplierInvitation() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject bidproject = dataEntity.getDynamicObject(BIDPROJECT);
        // At save time a project is expected to be set, because its primary key is read without a
        // null check.
        DynamicObject supplierInvitation = this.getSupplierInvitation(bidproject.getPkValue());
        if (supplierInvitation == null) {
            return;
        }
        // The bid mode is resolved in two steps: the project's bidmode id, then that mode's
        // opentenderflag.
        DynamicObject queryBidProject = QueryServiceHelper.queryOne(this.getAppId() + "_project", "bidmode",
                new QFilter[]{new QFilter("id", "=", bidproject.getPkValue())});
        Object bidModeId = queryBidProject.getLong("bidmode");
        DynamicObject bidModeData = QueryServiceHelper.queryOne(this.getAppId() + "_" + "bidmode",
                "opentenderflag", new QFilter[]{new QFilter("id", "=", bidModeId)});
        // The supplier field is multi-valued basedata, and each row holds the referenced supplier
        // under fbasedataid.
        List<Object> supplierIdList = dataEntity.getDynamicObjectCollection(SUPPLIER)
                .stream().map(item -> item.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
        // Under open tender, matching suppliers are deleted from the section. Otherwise their rows
        // are kept and reset, and the released invitation bill is reset too.
        if (bidModeData.getBoolean("opentenderflag")) {
            deleteSupplierData(dataEntity, supplierInvitation, supplierIdList);
        } else {
            changeSupplierInvitationStatus(dataEntity, supplierInvitation, supplierIdList);
            this.changeInvitationStatus(supplierIdList, bidproject.getPkValue());
        }
        // Both branches only edit the loaded invitation in memory, so this single save persists
        // either change. changeInvitationStatus saves its own bill separately.
        SaveServiceHelper.save(new DynamicObject[]{supplierInvitation});
    }

    /**
     * 更新供应商邀请单
     *
     * @param supplierIdList 供应商ID
     * @param bidProjectId   商务信息ID
     */
    private void changeInvitationStatus(List<Object> supplierIdList, Object bidProjectId) {
        // Loads the invitation bill of the project whose releasestatus is P, reading only the
        // entry fields that are reset below.
        DynamicObject invitation = BusinessDataServiceHelper.loadSingle(this.getAppId() + "_invitation",
                "supplierentry,supplier,invitationstatus,confirmman,confirmdate,invitationuser",
                new QFilter[]{new QFilter(BIDPROJECT, "=", bidProjectId),
                        new QFilter("releasestatus", "=", "P")});
        if (invitation == null) {
            return;
        }
        invitation.getDynamicObjectCollection("supplierentry")
                .stream()
                .filter(item -> supplierIdList.contains(item.getDynamicObject("supplier").getPkValue()))
                .forEach(item -> {
                    // Only rows whose supplier is in the form's list are touched. Each is set back
                    // to UNCONFIRM and loses its confirmer, confirm date and invitation user.
                    item.set("invitationstatus", "UNCONFIRM");
                    item.set("confirmman", null);
                    item.set("confirmdate", null);
                    item.set("invitationuser", null);
                });
        SaveServiceHelper.save(new DynamicObject[]{invitation});
    }

    /**
     * 供应商修改邀请和推荐状态
     *
     * @param dataEntity           数据包
     * @param supplierInvitation   供应商邀请单
     * @param supplierIdList       供应商
     */
    protected void changeSupplierInvitationStatus(DynamicObject dataEntity, DynamicObject supplierInvitation
            , List<Object> supplierIdList) {
        String sectionname = dataEntity.getString(SECTION);
        DynamicObjectCollection bidsection = supplierInvitation.getDynamicObjectCollection("bidsection");
        // Only the first section entry whose name equals the form's section is updated.
        Optional<DynamicObject> bidSection = bidsection.stream().filter(section -> sectionname.equals(section.getString("sectionname")))
                .findFirst();
        if (bidSection.isPresent()) {
            DynamicObject bidSectionData = bidSection.get();
            bidSectionData.getDynamicObjectCollection("supplierentry")
                    .stream()
                    .filter(item -> supplierIdList.contains(item.getDynamicObject("supplier").getPkValue()))
                    .forEach(item -> {
                        // Matching suppliers go back to unconfirmed and lose their recommended
                        // flag, but they stay in the section.
                        item.set("invitationstatus", "UNCONFIRM");
                        item.set("isrecommend", false);
                    });
        }
    }

    /**
     * 供应商删除
     *
     * @param dataEntity           数据包
     * @param supplierInvitation   供应商邀请单
     * @param supplierIdList       供应商ID
     */
    protected void deleteSupplierData(DynamicObject dataEntity, DynamicObject supplierInvitation, List<Object> supplierIdList) {
        // Removal covers both the invited and the enrolled lists, each matched by section name
        // through its own field: sectionname or entrysectionname.
        String sectionname = dataEntity.getString(SECTION);
        DynamicObjectCollection bidsection = supplierInvitation.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection bidenrollsection = supplierInvitation.getDynamicObjectCollection("bidenrollsection");
        Optional<DynamicObject> bidSection = bidsection.stream().filter(section -> sectionname.equals(section.getString("sectionname")))
                .findFirst();
        if (bidSection.isPresent()) {
            DynamicObject bidSectionData = bidSection.get();
            // removeIf edits the loaded invitation's entry collection in place, and the caller's
            // save makes the removal permanent.
            bidSectionData.getDynamicObjectCollection("supplierentry")
                    .removeIf(entry -> supplierIdList.contains(entry.getDynamicObject("supplier").getPkValue()));
        }
        Optional<DynamicObject> bidEnrollSection = bidenrollsection.stream().filter(section -> sectionname.equals(section.getString("entrysectionname")))
                .findFirst();
        if (bidEnrollSection.isPresent()) {
            DynamicObject bidSectionData = bidEnrollSection.get();
            bidSectionData.getDynamicObjectCollection("supplierenrollentry")
                    .removeIf(entry -> supplierIdList.contains(entry.getDynamicObject("enrollsupplier").getPkValue()));
        }
    }

    /**
     * 供应商邀请单查询
     *
     * @param id 主键ID
     * @return 邀请单
     */
    protected DynamicObject getSupplierInvitation(Object id) {
        // The field list names every entry field that the other methods read or set, including
        // isrecommend. Without a field here, later reads or writes of it would not act on loaded
        // data.
        return BusinessDataServiceHelper.loadSingle(this.getAppId() + "_" + "supplierinvitation",
                "bidproject,bidsection,sectionname,supplierentry,"
                        + "supplier,invitationstatus,bidenrollsection,entrysectionname,supplierenrollentry,enrollsupplier,isrecommend",
                new QFilter[]{new QFilter(BIDPROJECT, "=", id),
                        new QFilter("billstatus", "in", new String[]{"A", "D"})});
    }

    /**
     * 获取appID
     *
     * @return AppId
     */
    protected String getAppId() {
        // Every entity name in this class is built by joining this prefix to a suffix with "_".
        String name = this.getModel().getDataEntityType().getName();
        // The prefix is the part of the form's entity name before the first underscore, so a form
        // named xyz_repair gives "xyz".
        return name.split("_")[0];
    }
}
