/*
 * Form plugin that, when its record is audited, copies supplier attachment files into the
 * technical, commercial and other attachment fields of each supplier entry of a business-talk
 * record, then saves that record. The "filesource" field picks where the files come from: the
 * selected bid open record, the selected question clarification, or the bid_bustalk_file records
 * attached to the business talk's own supplier entries. Before audit, the bid open and question
 * clarification pickers are limited to the business talk's bid project, and changing the business
 * talk clears both. After audit, "bizstatus" records whether the operation succeeded, and the
 * form's record is saved again.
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
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;

/**
 * Serves as its own F7 listener, so one beforeF7Select handles every picker registered in
 * registerListener and tells them apart by field name.
 */
public class BidBusTalkFileRepair extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same listener goes on all three pickers, but beforeF7Select has branches only for
        // "bidopen" and "questionclarify", so the "bustalk" picker opens with no extra filter.
        BasedataEdit bidOpenF7 = (BasedataEdit)this.getView().getControl("bidopen");
        bidOpenF7.addBeforeF7SelectListener(this);

        BasedataEdit busTalkF7 = (BasedataEdit)this.getView().getControl("bustalk");
        busTalkF7.addBeforeF7SelectListener(this);

        BasedataEdit questionClarifyF7 = (BasedataEdit)this.getView().getControl("questionclarify");
        questionClarifyF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();

        if (StringUtils.equals(fieldKey, "bustalk")) {
            //商务谈判变更时，清空已选的开标和问题澄清
            this.getModel().setValue("bidopen", null);
            this.getModel().setValue("questionclarify", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();

        // Reads the business talk currently on the form, which may not have been saved yet,
        // because the filter must follow the user's current choice.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity( true);

        DynamicObject busTalk = dataEntity.getDynamicObject("bustalk");

        // The cast assumes these pickers open a list view, which is the only kind that carries a
        // list filter parameter.
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();

        if (StringUtils.equals(fieldKey, "bidopen")) {
            if (busTalk == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择商务谈判。", "BidBusTalkFileRepair_1", "scm-bid-formplugin", new Object[0]));

                // Cancelling stops the list from opening at all, so no record can be picked
                // without a business talk to scope it.
                event.setCancel(true);
                return;
            }

            DynamicObject bidProject = busTalk.getDynamicObject("bidproject");
            // Shows only records whose bidproject primary key equals that of the business talk's
            // bid project; this needs the business talk to have a bid project set.
            QFilter qFilter = new QFilter("bidproject", "=",bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }else if (StringUtils.equals(fieldKey, "questionclarify")) {
            if (busTalk == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择商务谈判。", "BidBusTalkFileRepair_1", "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }

            DynamicObject bidProject = busTalk.getDynamicObject("bidproject");
            // Same scoping rule as for bid open, so a clarification can only come from the
            // business talk's own project.
            QFilter qFilter = new QFilter("bidproject", "=",bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key decides whether the copy runs; only "audit" does any work, and it runs
        // before the operation, so the copied files are saved before the audit finishes.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity( true);

            DynamicObject busTalk = dataEntity.getDynamicObject("bustalk");

            String fileSource = dataEntity.getString("filesource");

            DynamicObject bidOpen = dataEntity.getDynamicObject("bidopen");

            DynamicObject questionClarify = dataEntity.getDynamicObject("questionclarify");

            // The business talk must be filled in before audit, as its entity type is read without
            // a null check.
            String entityTypeId = busTalk.getString("entitytypeid");

            // The app prefix is the text before the first underscore, so an entity type of
            // "bid_bustalk" gives "bid", and the code then loads "bid_bidopen", "bid_bustalk" and
            // "bid_questionclarify".
            String appId = entityTypeId.split("_")[0];

            if ("bidopen".equals(fileSource)) {

                // Maps "sectionName_supplierPk" to that supplier's bid open entry; if two entries
                // give the same key, the later one wins.
                HashMap<String, DynamicObject> supplierFileMap = new HashMap<>();

                // The bid open record is reloaded in full by primary key because the reference
                // held on the form may not carry the section and supplier entry rows.
                DynamicObject realBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), appId + "_bidopen");

                if (realBidOpen != null) {
                    DynamicObjectCollection bidSectionCol = realBidOpen.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection : bidSectionCol) {
                        String sectionName = bidSection.getString("sectionname");
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                String key = String.format("%s_%s", sectionName, supplier.getPkValue());
                                supplierFileMap.put(key, supplierEntry);
                            }
                        }
                    }
                }

                // The stored business talk is loaded and changed instead of the form's reference,
                // so the copied attachments are saved to that record and not to this repair form.
                DynamicObject realBusTalk = BusinessDataServiceHelper.loadSingle(busTalk.getPkValue(), appId + "_bustalk");
                if (realBusTalk != null) {
                    DynamicObjectCollection bidSectionCol = realBusTalk.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection : bidSectionCol) {
                        String sectionName = bidSection.getString("sectionname");
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                String key = String.format("%s_%s", sectionName, supplier.getPkValue());
                                // A supplier present in the bustalk but absent from the bid open
                                // yields null here; such an entry is skipped and keeps its
                                // existing attachments.
                                DynamicObject supplierFile = supplierFileMap.getOrDefault(key, null);
                                if (supplierFile == null) {
                                    continue;
                                }

                                // The bid open fields map onto the business talk fields in pairs:
                                // technical to "technology_new", commercial to "business_new" and
                                // other to "otherfile_new".
                                this.copyToEntryAttach(supplierFile, "supplier_techattach", supplierEntry, "technology_new");

                                this.copyToEntryAttach(supplierFile, "supplier_comattach", supplierEntry, "business_new");

                                this.copyToEntryAttach(supplierFile, "supplier_otherattach", supplierEntry, "otherfile_new");
                            }
                        }
                    }
                    // Saved whenever the business talk loaded, even if no supplier matched and
                    // nothing changed.
                    SaveServiceHelper.save(new DynamicObject[] {realBusTalk});
                }
            }else if ("bidquestionclarify".equals(fileSource)) {
                String clarifyFormIde = appId + "_questionclarify";

                DynamicObject clarifyQuestion = BusinessDataServiceHelper.loadSingle(questionClarify.getPkValue(), clarifyFormIde);

                if (clarifyQuestion != null) {
                    DynamicObjectCollection sectionColl = clarifyQuestion.getDynamicObjectCollection("bidsection");

                    // Only the first section of the clarification is used, so a clarification must
                    // have at least one section row.
                    String clarifySectionName = sectionColl.get(0).getString("sectionname");

                    String clarifySupplier = clarifyQuestion.getString("clarifysupplier");

                    // The clarify supplier value is split on "&&" and its first part is taken as
                    // the supplier id; for "123&&Name" the id is "123", compared below with the
                    // supplier's "id" as a string.
                    String[] values = clarifySupplier.split("&&");

                    String clarifySupplierId = values[0];

                    // The three attachment panels are read once, before the loop, and the same
                    // lists go to each matching entry.
                    List<Map<String, Object>> techList = AttachmentServiceHelper.getAttachments(clarifyFormIde,
                            clarifyQuestion.getPkValue(), "techattachment");

                    List<Map<String, Object>> comList = AttachmentServiceHelper.getAttachments(clarifyFormIde,
                            clarifyQuestion.getPkValue(), "commercattachment");

                    List<Map<String, Object>> otherList = AttachmentServiceHelper.getAttachments(clarifyFormIde,
                            clarifyQuestion.getPkValue(), "otherattachment");

                    DynamicObject realBusTalk = BusinessDataServiceHelper.loadSingle(busTalk.getPkValue(), appId + "_bustalk");
                    if (realBusTalk != null) {
                        DynamicObjectCollection bidSectionCol = realBusTalk.getDynamicObjectCollection("bidsection");
                        for (DynamicObject bidSection : bidSectionCol) {
                            String sectionName = bidSection.getString("sectionname");

                            // Only entries in the section whose name equals the clarification's
                            // section name are touched; supplier entries in other sections keep
                            // their files.
                            if (clarifySectionName.equals(sectionName)) {
                                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");

                                for (DynamicObject supplierEntry : supplierEntryCol) {
                                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");

                                    if (supplier != null) {
                                        if (clarifySupplierId.equals(supplier.getString("id"))) {
                                            // An empty panel list leaves that target field as it
                                            // was, because copyToEntryAttachByAttachList returns
                                            // without clearing when there is nothing to copy.
                                            this.copyToEntryAttachByAttachList(techList, supplierEntry, "technology_new");
                                            this.copyToEntryAttachByAttachList(comList, supplierEntry, "business_new");
                                            this.copyToEntryAttachByAttachList(otherList, supplierEntry, "otherfile_new");
                                        }
                                    }
                                }
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[] {realBusTalk});
                    }
                }
            } else if ("bidbustalk".equals(fileSource)) {
                BizLog.log(ResManager.loadKDString("商务谈判附件修复开始", "BidBusTalkFileRepair_2", "scm-bid-formplugin", new Object[0]));

                DynamicObject realBusTalk = BusinessDataServiceHelper.loadSingle(busTalk.getPkValue(), appId + "_bustalk");
                if (realBusTalk != null) {
                    // Collects the primary key of each supplier entry across all sections, to find
                    // the file records stored for those entries.
                    List<Object> entryIdList = new ArrayList<>(16);

                    DynamicObjectCollection bidSectionCol = realBusTalk.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection :  bidSectionCol){
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");

                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            entryIdList.add(supplierEntry.getPkValue());
                        }
                    }
                    BizLog.log(ResManager.loadKDString("商务谈判附件，供应商分录id数量: ", "BidBusTalkFileRepair_3", "scm-bid-formplugin", new Object[0]) + entryIdList.size());

                    String clarifyFormIde = "bid_bustalk_file";

                    // The "sectionid" field of bid_bustalk_file holds a supplier entry's primary
                    // key, so the "in" filter finds every file record for this business talk; only
                    // the id, type and key fields are loaded.
                    DynamicObject[] busTalkFileArray = BusinessDataServiceHelper.load(clarifyFormIde, "id,type,sectionid,supplierid",
                            new QFilter[] {new QFilter("sectionid", "in", entryIdList)});

                    if (busTalkFileArray != null && busTalkFileArray.length > 0) {
                        BizLog.log(ResManager.loadKDString("商务谈判附件，附件数量: ", "BidBusTalkFileRepair_4", "scm-bid-formplugin", new Object[0]) + busTalkFileArray.length);

                        Map<String, Long> fileMap = new HashMap<>(16);

                        for (DynamicObject busTalkFile : busTalkFileArray) {
                            // Key layout is entryId_supplierId_type, for example entry 100,
                            // supplier 200 and type "comFile" give "100_200_comFile"; if two file
                            // records share a key, the later one's id wins.
                            String key = busTalkFile.getString("sectionid") + "_" + busTalkFile.getString("supplierid") + "_" + busTalkFile.getString("type");
                            fileMap.put(key, busTalkFile.getLong("id"));
                        }

                        for (DynamicObject bidSection : bidSectionCol) {

                            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");

                            for (DynamicObject supplierEntry : supplierEntryCol) {
                                // Every supplier entry here is expected to have a supplier, as its
                                // id is read below without a null check.
                                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");

                                // The lookup key is built the same way as in the map, with the
                                // fixed types "comFile", "techFile" and "otherFile".
                                String comFileKey = supplierEntry.getString("id") + "_" + supplier.getString("id") + "_comFile";
                                Long comFileId = fileMap.get(comFileKey);
                                if (comFileId != null) {
                                    // Attachments hang on the file record's "attachmentpanelap"
                                    // panel, so the file record's own id is the key used to fetch
                                    // them.
                                    List<Map<String, Object>> comList = AttachmentServiceHelper.getAttachments("bid_bustalk_file", comFileId,
                                            "attachmentpanelap", false);

                                    this.copyToEntryAttachByAttachList(comList, supplierEntry, "business_new");
                                }

                                String techFileKey = supplierEntry.getString("id") + "_" + supplier.getString("id") + "_techFile";
                                Long techFileId = fileMap.get(techFileKey);
                                if (techFileId != null) {
                                    List<Map<String, Object>> techList = AttachmentServiceHelper.getAttachments("bid_bustalk_file", techFileId,
                                            "attachmentpanelap", false);

                                    this.copyToEntryAttachByAttachList(techList, supplierEntry, "technology_new");
                                }

                                String otherFileKey = supplierEntry.getString("id") + "_" + supplier.getString("id") + "_otherFile";
                                Long otherFileId = fileMap.get(otherFileKey);
                                if (otherFileId != null) {
                                    List<Map<String, Object>> otherList = AttachmentServiceHelper.getAttachments("bid_bustalk_file", otherFileId,
                                            "attachmentpanelap", false);

                                    this.copyToEntryAttachByAttachList(otherList, supplierEntry, "otherfile_new");
                                }
                            }
                        }

                        // Saved only when at least one file record was found; with none, the
                        // business talk is left unsaved and the completion log line is not
                        // written.
                        SaveServiceHelper.save(new DynamicObject[] {realBusTalk});

                        BizLog.log(ResManager.loadKDString("商务谈判附件修复完成", "BidBusTalkFileRepair_5", "scm-bid-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // Runs after the audit operation has finished, so its result can be recorded on the form.
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity( true);

            // "bizstatus" becomes "success" or "fail" depending on whether the audit operation
            // succeeded.
            if (operationResult.isSuccess()) {
                dataEntity.set("bizstatus", "success");
            } else {
                dataEntity.set("bizstatus", "fail");
            }

            // The field is refreshed on screen before the save so the user sees the new status
            // without reloading.
            this.getView().updateView("bizstatus");

            SaveServiceHelper.save(new DynamicObject[] {dataEntity});
        }
    }

    /**
     * Replaces the target attachment field with copies of each attachment in the source entry's
     * field; an empty source leaves the target empty.
     */
    protected void copyToEntryAttach(DynamicObject bidOpenSupplierEntry, String bidOpenEntryProperty, DynamicObject supplierEntry, String entryProperty) {

        DynamicObjectCollection bidOpenFileCol = bidOpenSupplierEntry.getDynamicObjectCollection(bidOpenEntryProperty);

        DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
        // Clearing first means repeated audits replace the files rather than adding duplicates.
        inviteAttachFiles.clear();

        bidOpenFileCol.stream().forEach(item -> {
            DynamicObject oldAttachment = item.getDynamicObject("fbasedataid");

            DynamicObject inviteAttach = inviteAttachFiles.addNew();

            // Each attachment is copied through BidFileHelper, and the original is linked when the
            // copy returns null, so every source row still gives one target row.
            DynamicObject newAttachment = BidFileHelper.copyBdAttachment(oldAttachment);
            if (newAttachment != null) {
                inviteAttach.set("fbasedataid", newAttachment);
            } else {
                inviteAttach.set("fbasedataid", oldAttachment);
            }
        });

        // The changed collection is set back on the entry so the change is marked on the data
        // object before it is saved.
        supplierEntry.set(entryProperty, inviteAttachFiles);
    }

    /**
     * Unlike copyToEntryAttach, this takes attachment maps from the attachment service and changes
     * nothing when the list is null or empty.
     */
    protected  void copyToEntryAttachByAttachList(List<Map<String, Object>> attachList, DynamicObject supplierEntry, String entryProperty) {
        if (attachList != null && attachList.size() > 0) {
            // BidFileHelper turns the attachment maps into attachment objects, and each one
            // becomes a new row of the target field.
            List<DynamicObject> attachments = BidFileHelper.copyToEntryAttachment(attachList);

            DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
            inviteAttachFiles.clear();

            attachments.stream().forEach(item -> {
                DynamicObject inviteAttach = inviteAttachFiles.addNew();
                inviteAttach.set("fbasedataid", item);
            });

            supplierEntry.set(entryProperty, inviteAttachFiles);
        }
    }
}
