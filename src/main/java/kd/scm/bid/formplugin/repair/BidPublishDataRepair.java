/*
 * Form plugin for a repair bill that copies a bid publish's sections and supplier tender
 * strategies, lets them be edited, and writes them back on audit. Choosing a value in the
 * bidpublish field clears the bidsection and supplierentry entries and refills them from the
 * stored publish. On audit, each supplier row of the stored publish gets the tender strategy from
 * this form, matched by section name and supplier id. Both paths take the app prefix of the
 * publish form id from the selected publish's entitytypeid.
 */
package kd.scm.bid.formplugin.repair;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修复招标公告中各标段供应商的投标策略
 */
public class BidPublishDataRepair extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate to read the operation key.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 审核时将投标策略回写到招标公告
        if("audit".equals(operateKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject bidPublishF7 = dataEntity.getDynamicObject("bidpublish");
            if (bidPublishF7 == null) {
                return;
            }
            String entityTypeId = bidPublishF7.getString("entitytypeid");
            // The prefix is the text before the first underscore: an entitytypeid of
            // "rebm_bidpublish" loads the form "rebm_bidpublish", and "bid_bidpublish" loads
            // "bid_bidpublish".
            String appId = entityTypeId.split("_")[0];

            Map<String, String> tenderStrategyMap = new HashMap<>();
            DynamicObjectCollection currentBidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");
            for(DynamicObject bidSection : currentBidSectionCol){
                String sectionName = bidSection.getString("sectionname");
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                for(DynamicObject supplierEntry : supplierEntryCol){
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    if (supplier == null) { continue; }

                    // Sections are matched by name, not by id. For example, section "Lot 1" and
                    // supplier 1001 give the key "Lot 1_1001". If the form repeats a key, the
                    // later row's strategy wins.
                    String key = String.format("%s_%s", sectionName,supplier.getPkValue());
                    tenderStrategyMap.put(key, supplierEntry.getString("tenderstrategy"));
                }
            }

            // The publish is reloaded from the database instead of using the F7 value, so its full
            // entries are available for the write-back.
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(bidPublishF7.getPkValue(), appId + "_bidpublish");
            if(bidPublish == null){
                return;
            }
            DynamicObjectCollection bidSectionCol = bidPublish.getDynamicObjectCollection("bidsection");
            for(DynamicObject bidSection : bidSectionCol){
                String sectionName = bidSection.getString("sectionname");
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                for(DynamicObject supplierEntry : supplierEntryCol){
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    if (supplier == null) { continue; }

                    String key = String.format("%s_%s", sectionName,supplier.getPkValue());
                    // A supplier row on the publish with no matching key on this form has its
                    // strategy set to null, not left as it was.
                    String tenderStrategy = tenderStrategyMap.getOrDefault(key, null);
                    supplierEntry.set("tenderstrategy", tenderStrategy);
                }
            }
            // Only the publish is saved here; the repair bill itself is saved by the audit
            // operation that follows.
            SaveServiceHelper.save(new DynamicObject[]{bidPublish});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change uses the value of its
        // first row.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        cd.getOldValue();

        if ("bidpublish".equals(fieldKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection currentBidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");

            // The child supplier rows are cleared before their sections, so the previous publish's
            // rows are gone even when the field is emptied.
            for(DynamicObject bidSection : currentBidSectionCol){
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                supplierEntryCol.clear();
            }
            currentBidSectionCol.clear();

            if (newVal == null) {
                return;
            }
            DynamicObject bidPublishF7 = (DynamicObject) newVal;
            String entityTypeId = bidPublishF7.getString("entitytypeid");
            String appId = entityTypeId.split("_")[0];

            // The publish is loaded in full because the F7 value does not carry the section and
            // supplier entries.
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(bidPublishF7.getPkValue(), appId + "_bidpublish");
            DynamicObjectCollection bidSectionCol = bidPublish.getDynamicObjectCollection("bidsection");
            for(DynamicObject bidSection : bidSectionCol){
                // Each publish section becomes a new row holding only the section name. Its
                // supplier rows get copies of supplier, tenderstrategy and tenderstatus, which the
                // audit step later matches by name and supplier.
                DynamicObject newSection = currentBidSectionCol.addNew();
                newSection.set("sectionname", bidSection.getString("sectionname"));
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                DynamicObjectCollection currentSupplierEntryCol = newSection.getDynamicObjectCollection("supplierentry");
                for(DynamicObject supplierEntry : supplierEntryCol){
                    DynamicObject newSupplierEntry = currentSupplierEntryCol.addNew();
                    newSupplierEntry.set("supplier", supplierEntry.get("supplier"));
                    newSupplierEntry.set("tenderstrategy", supplierEntry.get("tenderstrategy"));
                    newSupplierEntry.set("tenderstatus", supplierEntry.get("tenderstatus"));
                }
            }
            // Both the parent entry and the child entry are refreshed, so the rebuilt rows appear
            // on the form.
            this.getView().updateView("bidsection");
            this.getView().updateView("supplierentry");
        }
    }
}
