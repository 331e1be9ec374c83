package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {

    /**
     * 中标公告服务
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

    /**
     * 定标给标段中的供应商排名
     */
    public void rangeSupplierEntryByFinalrate() {
        // Rank is dense: suppliers with equal final rates share a rank, and the next distinct rate
        // takes the next number.
        DynamicObjectCollection ses = (DynamicObjectCollection) getModel().getEntryEntity("supplierentry");

        // Rates are compared as doubles after distinct(), so 80.0 and 80.00 count as one score
        // even though BigDecimal.equals would treat them as different.
        List<Double> scoreSet = ses.stream().map(se -> se.getBigDecimal("finalrate")).map(BigDecimal::doubleValue)
            .distinct().sorted((p1, p2) -> p2.compareTo(p1)).collect(Collectors.toList());
        int size = ses.size();
        // After this reversal the list is ascending, so the lowest final rate gets range 1.
        // Example: rates 90, 85, 90 give [85, 90]; the 85 row gets 1 and both 90 rows get 2.
        Collections.reverse(scoreSet);
        for (int i = 0; i < size; i++) {
            BigDecimal p = (BigDecimal) getModel().getEntryRowEntity("supplierentry", i).getBigDecimal("finalrate");
            // A row with no rate is ranked as zero.
            if (p == null) {
                p = BigDecimal.ZERO;
            }
            // indexOf uses Double.equals, which matches here because both sides come from
            // BigDecimal.doubleValue.
            int index = scoreSet.indexOf(p.doubleValue());
            if (index != -1) {
                getModel().setValue("range", Integer.valueOf(index + 1), i);
            } else {
                // A rate not found in the list is ranked one past the last distinct score, behind
                // every ranked row.
                getModel().setValue("range", Integer.valueOf(scoreSet.size() + 1), i);
            }
        }
    }

    /**
     * 设置单据状态及控制显示
     */
    private void setBillStatus() {
        IDataEntityProperty property = getModel().getProperty("billstatus");
        // The sign button starts hidden and is shown again only for the audit-family statuses
        // below. Later setVisible calls on the same keys replace earlier ones, so this order
        // decides what the user finally sees.
        getView().setVisible(Boolean.valueOf(false), new String[] {"sign"});
        if (property != null) {
            // 查看页面
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                String value = (String)this.getModel().getValue("billstatus");
                // 暂存和待开标时，为编辑态
                if (BillStatusEnum.SAVE.getVal().equals(value) || BillStatusEnum.DISBEGIN.getVal().equals(value)) {
                    // A saved or pending bill read from the database opens for editing. Otherwise
                    // it is a new bill.
                    boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                } else if (BillStatusEnum.SUBMIT.getVal().equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if (BillStatusEnum.AUDITING.getVal().equals(value)
                    || BillStatusEnum.AUDITED.getVal().equals(value)
                    || BillStatusEnum.SIGNED.getVal().equals(value)
                    || BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                    // Sign and sign status are shown for auditing, audited and part-signed bills.
                    // Auditing hides sign again a few lines below, so only audited and part-signed
                    // bills keep it.
                    if (!BillStatusEnum.SIGNED.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"sign"});
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"signstatus"});
                    }
                    // Once signed or part-signed, audit and unaudit are hidden so the bill cannot
                    // go back through audit.
                    if (BillStatusEnum.SIGNED.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_audit", "bar_unaudit"});
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"signstatus"});// 会签状态
                    } else if (BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_audit", "bar_unaudit"});
                        this.getView().setVisible(Boolean.valueOf(true), new String[] {"signstatus"});// 会签状态
                    }
                    // While auditing, sign, audit and unaudit are all hidden. This must run after
                    // the show at the top of this branch so that it wins.
                    if (BillStatusEnum.AUDITING.getVal().equals(value)) {
                        this.getView().setVisible(Boolean.valueOf(false),
                            new String[] {"bar_unaudit", "sign", "bar_audit"});
                    }
                } else if (BillStatusEnum.INVALID.getVal().equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
                    // An invalid bill is read-only and offers no audit actions.
                    this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_audit", "bar_unaudit"});
                }
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 修改记录改变
        super.beforeClosed(e);
        // An id of "0" means the bill has not been saved yet.
        Object id = (Object)getModel().getValue("id");
        if (String.valueOf(id).equals("0")) {
            String changeFlag = (String)getPageCache().get("isChanged");
            // When the page cache holds "0" for isChanged, the close prompt is suppressed for an
            // unsaved bill. A missing cache entry leaves the changed flag as it is.
            if (changeFlag != null && changeFlag.equals("0")) {
                getModel().setDataChanged(false);
            }
        }
        String billStatus = (String)getModel().getValue("billstatus");
        // Bills in these statuses cannot be edited here, so closing them never asks to save.
        if (BillStatusEnum.PARTSIGNED.getVal().equals(billStatus)
            || BillStatusEnum.SIGNED.getVal().equals(billStatus)
            || BillStatusEnum.AUDITED.getVal().equals(billStatus)
            || BillStatusEnum.SUBMIT.getVal().equals(billStatus)
            || BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
            getModel().setDataChanged(false);
        }
        // These three status codes also close without the save prompt.
        if ("A".equals(billStatus) || "B".equals(billStatus) || "C".equals(billStatus)) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 删除及定标公告按钮控制
     */
    private void controlListBtnStatus() {
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();
        String billStatus = src.getString("billstatus");
        IFormView view = getView();
        // Only a saved draft can be deleted.
        if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            view.setVisible(Boolean.valueOf(true), new String[] {"bar_del"});
        } else {
            view.setVisible(Boolean.valueOf(false), new String[] {"bar_del"});
        }
        // 单据状态是定标时才可以发布、撤销中标/定标公告
        if (BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            // Release of the announcement depends on the "enable" system parameter, which is read
            // at the root org for this app.
            boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
            // 参数未启用时隐藏发布定标公告按钮
            if (!enable) {
                view.setVisible(Boolean.valueOf(false), new String[] {"releasedescacco"});
            } else {
                Object pkid = annocumentService.getProjectPKId(id);
                DynamicObject project =
                    BusinessDataServiceHelper.loadSingle(pkid, FormTypeConstants.getFormConstant("project", this.getClass()));
                // 设置发布/撤销定标公告按钮的可见性
                if (BidModeHelper.isPublicBidding(project)) {
                    view.setVisible(Boolean.valueOf(true), new String[] {"releasedescacco"});
                    // 设置撤销定标公告按钮的可用性
                    Long projectId = (Long)src.getLong("bidproject.id");
                    // Revoke is enabled only when a released decision announcement already exists
                    // for this project.
                    QFilter bidProjectQFilter = new QFilter("bidproject", "=", projectId.toString());// 项目
                    QFilter annotypeQFilter = new QFilter("annotype", "=", "decision");// 定标公告
                    QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.RELEASED.getVal());// 已发布
                    Boolean canRevokedescacco = QueryServiceHelper.exists("bid_announcement",
                        new QFilter[] {bidProjectQFilter, annotypeQFilter, billstatusFilter});
                    if (canRevokedescacco) {
                        view.setEnable(Boolean.valueOf(true), new String[] {"revokedescacco"});
                    } else {
                        view.setEnable(Boolean.valueOf(false), new String[] {"revokedescacco"});
                    }
                } else {
                    view.setVisible(Boolean.valueOf(false), new String[] {"releasedescacco"});
                }
            }
        } else {
            view.setVisible(Boolean.valueOf(false), new String[] {"releasedescacco"});
        }
    }

    /**
     * 下拉点击发布定标公告事件
     */
    private void itemClickAnnouncementProMsg() {
        DynamicObject src = getModel().getDataEntity();
        Object id = src.getPkValue();// 本表id
        DynamicObject org = (DynamicObject)src.getDynamicObject("org");
        Long mainOrgId = (Long)org.getPkValue();// 组织

        Object pkid = annocumentService.getProjectPKId(id);// 项目id

        // A null map or an empty section list means there is nothing to announce, and the click
        // does nothing.
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List)pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                // Loads the sections that already have a decision announcement for this project.
                // It compares each section's key by its string form.
                DynamicObject[] announcements = BusinessDataServiceHelper.load(
                    FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()), "section",
                    new QFilter[] {new QFilter("bidproject", "=", pkid.toString())});
                Set<String> isExitSectionSet =
                    Arrays.stream(announcements).map(item -> item.getString("section")).collect(Collectors.toSet());
                // The count is taken before sections with announcements are removed. The branch
                // below therefore depends on the original number of sections: a project with two
                // sections, one already announced, still goes through the section picker with one
                // entry.
                int sectionSum = sectionList.size();
                // 去掉已存在公告的标段
                for (Iterator<Map<String, Object>> iterator = sectionList.iterator(); iterator.hasNext();) {
                    Map<String, Object> section = iterator.next();
                    if (isExitSectionSet.contains(section.get("sectionPkid").toString())) {
                        iterator.remove();
                    }
                }
                // Every section already has an announcement, so the user gets a warning and no
                // form opens.
                if (sectionList.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该招标项不存在未发布中标公告的标段，不允许发布。",
                        "BidDecisionEditUI_44", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                // With a single section the announcement bill opens directly in a new tab in add
                // mode, with the remaining section passed along.
                if (sectionSum == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(
                        FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    annocumentService.getBillStatus(pkid, "decision");
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCaption(ResManager.loadKDString("中标公告", "BidDecisionEditUI_3",
                        "scm-bid-formplugin", new Object[0]));
                    showParameter.setHasRight(true);
                    this.getView().showForm(showParameter);
                } else {
                    // With several sections a modal picker opens. Its close callback is keyed by
                    // the picker's form id, so the picker's result comes back to this plugin.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection", this.getClass()));
                    // 打开方式
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    // 传参
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType", "decision");
                    // operType tells the shared picker form to open announcements; the revoke path
                    // passes a different value.
                    showParameter.setCustomParam("operType", "opendecianno");
                    showParameter.setCloseCallBack(
                        new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection", this.getClass())));
                    showParameter.setHasRight(true);
                    this.getView().showForm(showParameter);

                }

            }
        }
    }

    /**
     * 下拉点击查看定标公告事件
     */
    private void itemClickCheckAnnouncement() {
        DynamicObject src = getModel().getDataEntity();

        Object id = src.getPkValue();// 本表id

        // The list opens only when the service returns project data. It is filtered through the
        // projectPkid and parentType custom parameters.
        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(FormTypeConstants.getFormConstant("decisionannouncement", this.getClass()));
            // 打开方式
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("parentType", "decision");
            showParameter.setCustomParam("projectPkid", pidAndSecColMap.get("projectPkid"));
            // 显示界面。
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 下拉点击撤销定标公告事件
     */
    private void itemClickRevokeAnnouncement() {
        DynamicObject src = getModel().getDataEntity();

        Object id = src.getPkValue();// 本表id
        DynamicObject org = (DynamicObject)src.getDynamicObject("org");
        Long mainOrgId = (Long)org.getPkValue();// 组织
        Object pkid = annocumentService.getProjectPKId(id);// 项目id

        Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
        if (pidAndSecColMap != null) {
            List<Map<String, Object>> sectionList = (List)pidAndSecColMap.get("sectionList");
            if (sectionList != null && sectionList.size() > 0) {
                // With a single section the revoke is done here without a picker. The result
                // depends on the status of the project's decision announcement.
                if (sectionList.size() == 1) {
                    String billStatus = annocumentService.getBillStatus(pkid, "decision");
                    if (billStatus != null) {
                        // A draft announcement, or none at all, means there is nothing to revoke.
                        if (billStatus.equals(BillStatusEnum.SAVE.getVal())) {
                            this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
                                "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[0]));
                        }
                        // Only a released announcement is revoked. Any other status shows no
                        // message and changes nothing.
                        if (billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                            annocumentService.changeAnnoStatusToA(pkid, "decision");// 把公告中的状态改成撤销发布
                            this.getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。",
                                "BidDecisionEditUI_6", "scm-bid-formplugin", new Object[0]));
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
                            "BidDecisionEditUI_5", "scm-bid-formplugin", new Object[0]));
                    }
                } else {
                    // With several sections the modal picker opens with operType "revokedescanno",
                    // and the close callback carries the result back.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(FormTypeConstants.getFormConstant("annosection", this.getClass()));
                    // 打开方式
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.VIEW);
                    // 传参
                    showParameter.setCustomParam("sectionList", sectionList);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("id", id);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("operType", "revokedescanno");
                    showParameter.setCloseCallBack(
                        new CloseCallBack(this, FormTypeConstants.getFormConstant("annosection", this.getClass())));
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 需隐藏评分的定标方式ID
     */
    public Long getDecideWayToWhetherHideScore() {
        // This fixed id is compared against the bill's decision method.
        return 493255064807351296L;
    }
}
