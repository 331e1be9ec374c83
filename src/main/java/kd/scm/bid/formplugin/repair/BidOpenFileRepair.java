/*
 * Repairs a bid-open record by copying the attachments of one supplier's online bid into it. The
 * user first picks a bid project; the bid-open and online-bid pickers are then filtered to that
 * project, and changing the project clears both choices. On audit, beforeDoOperation reloads the
 * online bid and its detail rows under the tender-side app prefix and the bid-open record under
 * the bid-side prefix, then hands them to saveBidOpenData. saveBidOpenData writes the attachments
 * into matching supplier entries and saves the bid-open record. After the audit, afterDoOperation
 * stores success or failure in bizstatus and saves the form; unaudit is always refused.
 */
package kd.scm.bid.formplugin.repair;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.util.BidDynamicObjectUtil;

/**
 * 开标文件修复
 *
 */
public class BidOpenFileRepair extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Suffixes appended to an online bid detail's key in fileMap, so the technical, business and
     * other attachments of the same detail row get separate keys.
     */
    private final static String TECH_SUFFIX = "_tech";
    private final static String BUS_SUFFIX = "_bus";
    private final static String OTHER_SUFFIX = "_other";

    /**
     * The three pickers are routed to beforeF7Select, but only bidopen and onlinebid have a branch
     * there, so the bidproject list opens without an added filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bidProjectF7 = this.getView().getControl("bidproject");
        bidProjectF7.addBeforeF7SelectListener(this);
        BasedataEdit bidOpenF7 = this.getView().getControl("bidopen");
        bidOpenF7.addBeforeF7SelectListener(this);
        BasedataEdit onlineBidF7 = this.getView().getControl("onlinebid");
        onlineBidF7.addBeforeF7SelectListener(this);
    }

    /**
     * The repair runs before the audit executes, so a KDBizException thrown here surfaces as a
     * business error and ends the handler before anything is saved.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject selectBidProject = dataEntity.getDynamicObject("bidproject");
            DynamicObject selectBidOpen = dataEntity.getDynamicObject("bidopen");
            DynamicObject selectOnlineBid = dataEntity.getDynamicObject("onlinebid");

            // The bid-side app id is the entity type id up to its first underscore; for example
            // "bid_xxx" gives "bid", and getTenAppId turns that into "ten" for the online bid
            // forms.
            String appId = selectBidProject.getString("entitytypeid").split("_")[0];
            String tenAppId = getTenAppId(appId);
            // The online bid is reloaded by primary key so its supplier comes from the stored
            // record rather than the picker's snapshot.
            DynamicObject onlineBid = BusinessDataServiceHelper.loadSingle(selectOnlineBid.getPkValue(),
                    tenAppId + "_online_bid");
            // When the online bid cannot be loaded, nothing is repaired and no error is raised, so
            // the audit goes ahead.
            if (onlineBid != null) {
                DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(tenAppId + "_online_bid_detail",
                        BidDynamicObjectUtil.getAllSelectProperties(tenAppId + "_online_bid_detail"),
                        new QFilter[]{new QFilter("onlinebidid", "=", onlineBid.getPkValue())});
                if (onlineBidDetailArray == null || onlineBidDetailArray.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("未找到在线投标详情数据，数据异常。",
                            "BidOpenFileRepair_1", "scm-bid-formplugin", new Object[0]));
                }

                // The bid-open form uses the bid-side prefix (appId), unlike the online bid forms,
                // which use the tender-side prefix.
                DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(selectBidOpen.getPkValue(),
                        appId + "_bidopen");
                if (bidOpen == null) {
                    throw new KDBizException(ResManager.loadKDString("未找到开标数据，数据异常。",
                            "BidOpenFileRepair_2", "scm-bid-formplugin", new Object[0]));
                }

                // 保存开标附件数据
                this.saveBidOpenData(appId, onlineBid, onlineBidDetailArray, bidOpen);
            }
        } else if ("unaudit".equals(operateKey)) {
            throw new KDBizException(ResManager.loadKDString("修复数据不支持反审核。",
                    "BidOpenFileRepair_3", "scm-bid-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 记录操作状态
            if (operationResult.isSuccess()) {
                dataEntity.set("bizstatus", "success");
            } else {
                dataEntity.set("bizstatus", "fail");
            }
            this.getView().updateView("bizstatus");

            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }
    }

    /**
     * 保存开标数据
     *
     * @param appId
     * @param onlineBid
     * @param onlineBidDetailArray
     * @param bidOpen
     */
    public void saveBidOpenData(String appId, DynamicObject onlineBid, DynamicObject[] onlineBidDetailArray,
                                DynamicObject bidOpen) {
        // The attachment source forms are named from the tender-side prefix derived from the same
        // appId the caller used.
        String tenAppId = getTenAppId(appId);
        DynamicObject supplier = onlineBid.getDynamicObject("supplier");
        // Without a supplier on the online bid no entry can be matched, so the method returns
        // before saving bidOpen.
        if (supplier == null) {
            return;
        }
        String supplierId = supplier.getString("id");

        List<Object> onlineBidDetailPkList = new ArrayList<>(16);
        Map<String, DynamicObject> onlineBidDetailMap = new HashMap<>(16);
        // Details are indexed by section name for the later lookup; if two rows share a name, the
        // later one wins in the map, while every row's key still joins the batch attachment
        // queries.
        for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
            String sectionName = onlineBidDetail.getString("sectionname");
            onlineBidDetailMap.put(sectionName, onlineBidDetail);
            onlineBidDetailPkList.add(onlineBidDetail.getPkValue());
        }
        String onlineBidDetailFormId = tenAppId + "_online_bid_detail";
        // fileMap key -> 在线投标id，或在线投标明细id + 附件类型后缀
        Map<String, List<Map<String, Object>>> fileMap = new HashMap<>(5);
        // 获取在线投标邀标附件
        List<Map<String, Object>> inviteFileList = AttachmentServiceHelper.getAttachments(
                tenAppId + "_online_bid", onlineBid.getPkValue(), "inviteattachment", false);
        // Invitation files are stored under the online bid's key string alone; empty results are
        // skipped, so a later lookup yields null instead of an empty list.
        if (!CollectionUtils.isEmpty(inviteFileList)) {
            fileMap.put(onlineBid.getPkValue().toString(), inviteFileList);
        }
        // 获取技术标附件
        Map<String, List<Map<String, Object>>> techFileMap = AttachmentServiceHelper.getAttachments(
                onlineBidDetailFormId, onlineBidDetailPkList.toArray(), "techattachment", false);
        // The batch call returns files grouped by detail key; for example, detail 1001's technical
        // files become "1001_tech". Rows without files are left out.
        if (!CollectionUtils.isEmpty(techFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> techFileMapData : techFileMap.entrySet()) {
                List<Map<String, Object>> fileList = techFileMapData.getValue();
                if (CollectionUtils.isEmpty(fileList)) {
                    continue;
                }
                fileMap.put(techFileMapData.getKey() + TECH_SUFFIX, fileList);
            }
        }
        // 获取商务标附件
        Map<String, List<Map<String, Object>>> busFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId,
                onlineBidDetailPkList.toArray(), "busattachment", false);
        if (!CollectionUtils.isEmpty(busFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> busFileMapData : busFileMap.entrySet()) {
                List<Map<String, Object>> fileList = busFileMapData.getValue();
                if (CollectionUtils.isEmpty(fileList)) {
                    continue;
                }
                fileMap.put(busFileMapData.getKey() + BUS_SUFFIX, fileList);
            }
        }
        // 获取其它附件
        Map<String, List<Map<String, Object>>> otherFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId,
                onlineBidDetailPkList.toArray(), "otherattachment", false);
        if (!CollectionUtils.isEmpty(otherFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> otherFileMapData : otherFileMap.entrySet()) {
                List<Map<String, Object>> fileList = otherFileMapData.getValue();
                if (CollectionUtils.isEmpty(fileList)) {
                    continue;
                }
                fileMap.put(otherFileMapData.getKey() + OTHER_SUFFIX, fileList);
            }
        }
        // 设置标段附件
        DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
        // Each supplier entry in each section is checked; an entry is filled only when its section
        // name has an online bid detail and its supplier is the online bid's supplier.
        for (int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObject bidSection = bidSectionColl.get(i);
            String sectionName = bidSection.getString("sectionname");
            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
            // 设置供应商附件
            for (int j = 0; j < supplierEntryColl.size(); j++) {
                DynamicObject supplierEntry = supplierEntryColl.get(j);
                DynamicObject bidOpenSupplier = supplierEntry.getDynamicObject("supplier");
                // The detail depends only on the section name, so every entry of one section looks
                // up the same row.
                DynamicObject onlineBidDetail = onlineBidDetailMap.get(sectionName);

                // Suppliers are compared by their id strings.
                boolean supplierFlag = supplierId.equals(bidOpenSupplier.getString("id"));
                if (onlineBidDetail != null && supplierFlag) {
                    // The lookup keys are built the same way as in fileMap, from the primary key
                    // plus a suffix. A key with no files gives null, which is passed on to
                    // copyToEntryAttach.
                    this.copyToEntryAttach(fileMap.get(onlineBid.getPkValue().toString()), supplierEntry, "supplier_tenattach");
                    this.copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + OTHER_SUFFIX), supplierEntry, "supplier_otherattach");
                    this.copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + TECH_SUFFIX), supplierEntry, "supplier_techattach");
                    this.copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + BUS_SUFFIX), supplierEntry, "supplier_comattach");

                    // A log line records the section name, supplier name and section id for each
                    // entry that was filled.
                    BizLog.log(ResManager.loadKDString("投标反写-- 附件信息：",
                            "BidOpenFileRepair_4", "scm-bid-formplugin", new Object[0]) + sectionName +
                            ResManager.loadKDString(" 供应商名称：",
                                    "BidOpenFileRepair_5", "scm-bid-formplugin", new Object[0]) + bidOpenSupplier.getString("name") +
                            ResManager.loadKDString(" 标段id: ",
                                    "BidOpenFileRepair_6", "scm-bid-formplugin", new Object[0]) + bidSection.getPkValue());
                }
            }
        }

        // Saved once after all sections are walked, even when no entry matched.
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    /**
     * Existing rows in the target attachment collection are cleared first, so the copied
     * attachments replace any earlier ones instead of being added to them. Each attachment
     * returned by BidFileHelper becomes one new row, with the attachment set in fbasedataid.
     */
    protected void copyToEntryAttach(List<Map<String, Object>> attachList, DynamicObject supplierEntry, final String entryProperty) {
        List<DynamicObject> attachments = BidFileHelper.copyToEntryAttachment(attachList);
        DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
        inviteAttachFiles.clear();
        attachments.stream().forEach(item -> {
            DynamicObject inviteAttach = inviteAttachFiles.addNew();
            inviteAttach.set("fbasedataid", item);
        });
        supplierEntry.set(entryProperty, inviteAttachFiles);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The bid-open and online-bid pickers are filtered by project, so changing the project
        // clears both choices.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "bidproject")) {
            this.getModel().setValue("bidopen", null);
            this.getModel().setValue("onlinebid", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "bidopen")) {
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            if (bidProject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择招标立项。",
                        "BidOpenFileRepair_7", "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(fieldKey, "onlinebid")) {
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            if (bidProject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择招标立项。",
                        "BidOpenFileRepair_7", "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Maps the tender-side id "ten" to "bid"; any other value, null included, gives "rebm".
     */
    public static String getBidAppId(String appId) {
        return "ten".equals(appId) ? "bid" : "rebm";
    }

    /**
     * Maps the bid-side id "bid" to "ten"; any other value, null included, gives "resp".
     */
    public static String getTenAppId(String appId) {
        return "bid".equals(appId) ? "ten" : "resp";
    }
}
