/*
 * Repairs the technical and commercial attachment lists on a bid decision by copying files in from
 * a linked bid-open, business-talk or question-clarification record. The decision choice drives
 * the form. Changing it clears the three source fields, and their pickers only list records of the
 * decision's bid project. On audit, beforeDoOperation loads the full records, matches decision
 * supplier entries to source data by section and supplier, replaces their techfile_new and
 * commfile_new collections with copies, and saves the decision. afterDoOperation then writes the
 * outcome into bizstatus and saves the repair form itself.
 */
package kd.scm.bid.formplugin.repair;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;

/**
 * Registers itself as the pre-selection listener of all four reference fields, so the single
 * beforeF7Select handles every picker.
 */
public class BidDecisionFileRepair extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each getControl result is cast to BasedataEdit, so these four keys must name base-data
        // fields on the form.
        BasedataEdit decisionF7 = (BasedataEdit) this.getView().getControl("decision");
        decisionF7.addBeforeF7SelectListener(this);

        BasedataEdit bidOpenF7 = (BasedataEdit) this.getView().getControl("bidopen");
        bidOpenF7.addBeforeF7SelectListener(this);


        BasedataEdit busTalkF7 = (BasedataEdit) this.getView().getControl("bustalk");
        busTalkF7.addBeforeF7SelectListener(this);


        BasedataEdit questionClarifyF7 = (BasedataEdit) this.getView().getControl("questionclarify");
        questionClarifyF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // The source pickers are filtered by the decision's project, so selections made under a
        // previous decision are cleared rather than kept with a mismatched project.
        if (StringUtils.equals(fieldKey, "decision")) {
            this.getModel().setValue("bidopen", null);
            this.getModel().setValue("bustalk", null);
            this.getModel().setValue("questionclarify", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();

        // Passing true reads the whole data entity, including the current decision value used to
        // build the filter.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObject decision = dataEntity.getDynamicObject("decision");
        DynamicObject busTalk = dataEntity.getDynamicObject("bustalk");

        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

        // The decision picker itself gets no filter; only the three source pickers depend on the
        // chosen decision.
        if (StringUtils.equals(fieldKey, "bidopen")
                || StringUtils.equals(fieldKey, "questionclarify")
                || StringUtils.equals(fieldKey, "bustalk")) {
            // Without a decision there is no project to filter by, so the picker is cancelled and
            // no list opens.
            if (decision == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择定标", "BidDecisionFileRepair_0", "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            DynamicObject bidProject = decision.getDynamicObject("bidproject");
            // For a decision whose project key is 1001, the list shows only records whose
            // bidproject equals 1001; setFilter replaces any filter already on the list parameter.
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Only the audit operation performs the repair; every other operation passes through
        // untouched.
        if ("audit".equals(operateKey)) {

            DynamicObject dataEntity = getModel().getDataEntity(true);
            String fileSource = dataEntity.getString("filesource");
            DynamicObject decision = dataEntity.getDynamicObject("decision");
            DynamicObject busTalk = dataEntity.getDynamicObject("bustalk");
            DynamicObject bidOpen = dataEntity.getDynamicObject("bidopen");
            DynamicObject questionClarify = dataEntity.getDynamicObject("questionclarify");
            // The decision is required by every branch below, because its entity type supplies the
            // app prefix and its record is the copy target.
            if (decision == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择定标", "BidDecisionFileRepair_0", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            String entityTypeId = decision.getString("entitytypeid");
            // For an entity type id such as "bid_decision", the prefix is "bid", which then forms
            // "bid_decision", "bid_bidopen" and the other entity names; an id without an
            // underscore is used whole.
            String appId = entityTypeId.split("_")[0];
            // Loads the decision from the app-specific entity so that its section and supplier
            // entries can be edited and saved; a null result skips the copy in every branch.
            DynamicObject realDecision = BusinessDataServiceHelper.loadSingle(decision.getPkValue(), appId + "_decision");

            // filesource selects the branch; any other value copies nothing and lets the audit go
            // on.
            if ("bidopen".equals(fileSource)) {
                if (bidOpen == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择开标", "BidDecisionFileRepair_1", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Indexes bid-open supplier entries by section name plus supplier key, e.g.
                // section "A" and supplier key 88 give "A_88"; if a key repeats, the later entry
                // wins.
                HashMap<String, DynamicObject> supplierFileMap = new HashMap<>();
                DynamicObject realBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), appId + "_bidopen");
                // If the bid-open record cannot be loaded, the map stays empty, no decision entry
                // changes, yet the decision is still saved.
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

                if (realDecision != null) {
                    DynamicObjectCollection bidSectionCol = realDecision.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection : bidSectionCol) {
                        String sectionName = bidSection.getString("sectionname");
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                String key = String.format("%s_%s", sectionName, supplier.getPkValue());
                                // A missing key yields null, and copyToEntryAttach then returns at
                                // once, so suppliers absent from the bid-open record keep their
                                // current files.
                                DynamicObject supplierFile = supplierFileMap.getOrDefault(key, null);
                                // The bid-open technical and commercial attachment properties map
                                // onto the decision's techfile_new and commfile_new respectively.
                                copyToEntryAttach(supplierFile, "supplier_techattach", supplierEntry, "techfile_new");
                                copyToEntryAttach(supplierFile, "supplier_comattach", supplierEntry, "commfile_new");
                            }
                        }
                    }

                    SaveServiceHelper.save(new DynamicObject[]{realDecision});
                }

            } else if ("bidquestionclarify".equals(fileSource)) {
                String clarifyFormIde = appId + "_questionclarify";
                DynamicObject clarifyQuestion = questionClarify == null ? null
                        : BusinessDataServiceHelper.loadSingle(questionClarify.getPkValue(), clarifyFormIde);
                // Covers both an empty field and a clarification that fails to load, cancelling
                // the audit in either case.
                if (clarifyQuestion == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择质疑澄清。", "BidDecisionFileRepair_4", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection sectionColl = clarifyQuestion.getDynamicObjectCollection("bidsection");
                // Only the first section of the clarification is matched; a clarification with no
                // section rows would fail here.
                String clarifySectionName = sectionColl.get(0).getString("sectionname");
                String clarifySupplier = clarifyQuestion.getString("clarifysupplier");
                // clarifysupplier holds "&&"-separated parts, and the first part is the supplier
                // id, e.g. "88&&..." gives "88".
                String[] values = clarifySupplier.split("&&");
                String clarifySupplierId = values[0];

                // Files come from the clarification's attachment panels, not from entry fields, so
                // they are copied as attachment maps rather than entry rows.
                List<Map<String, Object>> techList = AttachmentServiceHelper.getAttachments(clarifyFormIde, clarifyQuestion.getPkValue(), "techattachment");
                List<Map<String, Object>> comList = AttachmentServiceHelper.getAttachments(clarifyFormIde, clarifyQuestion.getPkValue(), "commercattachment");

                if (realDecision != null) {
                    DynamicObjectCollection bidSectionCol = realDecision.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection : bidSectionCol) {
                        String sectionName = bidSection.getString("sectionname");
                        // 相同标段
                        if (clarifySectionName.equals(sectionName)) {
                            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierEntry : supplierEntryCol) {
                                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                if (supplier != null) {
                                    // The supplier's id is compared as a string to the parsed
                                    // value, and only the matching supplier in the matching
                                    // section receives the files.
                                    if (clarifySupplierId.equals(supplier.getString("id"))) {
                                        copyToEntryAttachByAttachList(techList, supplierEntry, "techfile_new");
                                        copyToEntryAttachByAttachList(comList, supplierEntry, "commfile_new");
                                    }
                                }
                            }
                        }

                    }
                    // Saved even when no section or supplier matched, in which case the decision
                    // is written back unchanged.
                    SaveServiceHelper.save(new DynamicObject[]{realDecision});
                }
            } else if ("bustalk".equals(fileSource)) {
                if (busTalk == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先选择商务谈判。", "BidDecisionFileRepair_5", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Same section-plus-supplier indexing as the bid-open branch, built from the
                // business-talk record.
                HashMap<String, DynamicObject> supplierFileMap = new HashMap<>();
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
                                supplierFileMap.put(key, supplierEntry);
                            }
                        }
                    }
                }

                if (realDecision != null) {
                    DynamicObjectCollection bidSectionCol = realDecision.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection : bidSectionCol) {
                        String sectionName = bidSection.getString("sectionname");

                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                String key = String.format("%s_%s", sectionName, supplier.getPkValue());
                                DynamicObject supplierFile = supplierFileMap.getOrDefault(key, null);
                                // Business-talk files come from technology_new and business_new
                                // instead of the bid-open property names.
                                copyToEntryAttach(supplierFile, "technology_new", supplierEntry, "techfile_new");
                                copyToEntryAttach(supplierFile, "business_new", supplierEntry, "commfile_new");
                            }
                        }
                    }

                    SaveServiceHelper.save(new DynamicObject[]{realDecision});
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // bizstatus mirrors whether the audit operation succeeded, giving the repair record a
            // visible outcome.
            if (operationResult.isSuccess()) {
                dataEntity.set("bizstatus", "success");
            } else {
                dataEntity.set("bizstatus", "fail");
            }
            // The view is refreshed before saving so the form shows the new status at once.
            getView().updateView("bizstatus");
            // Saves the repair form's own entity directly, separate from the decision saved during
            // beforeDoOperation.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }
    }


    /**
     * 复制对应供应商附件信息
     */
    protected void copyToEntryAttach(DynamicObject bidOpenSupplierEntry, String bidOpenEntryProperty, DynamicObject supplierEntry, String entryProperty) {
        // A null source means no matching supplier was found, so the target collection is left as
        // it was.
        if (bidOpenSupplierEntry == null) {
            return;
        }
        // A non-null source with an empty collection still clears the target below, leaving the
        // supplier with no files.
        DynamicObjectCollection bidOpenFileCol = bidOpenSupplierEntry.getDynamicObjectCollection(bidOpenEntryProperty);
        DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
        // Clearing first makes the copy a replacement rather than an append, so repeated audits do
        // not pile up duplicates.
        inviteAttachFiles.clear();
        bidOpenFileCol.stream().forEach(item -> {
            DynamicObject oldAttachment = item.getDynamicObject("fbasedataid");
            DynamicObject inviteAttach = inviteAttachFiles.addNew();
            // Each attachment is duplicated through BidFileHelper; if that returns null, the
            // original attachment is referenced instead, so every source row still yields a target
            // row.
            DynamicObject newAttachment = BidFileHelper.copyBdAttachment(oldAttachment);
            if (newAttachment != null) {
                inviteAttach.set("fbasedataid", newAttachment);
            } else {
                inviteAttach.set("fbasedataid", oldAttachment);
            }
        });
        // Writes the rebuilt collection back to the property of the supplier entry that the
        // decision save then persists.
        supplierEntry.set(entryProperty, inviteAttachFiles);
    }

    protected void copyToEntryAttachByAttachList(List<Map<String, Object>> attachList, DynamicObject supplierEntry, String entryProperty) {
        // Unlike copyToEntryAttach, an empty list returns early, so a clarification without files
        // keeps the supplier's existing attachments.
        if (attachList == null || attachList.size() < 1) {
            return;
        }
        // Converts the attachment maps into base-data attachment objects, which then fill
        // fbasedataid on fresh rows after the old ones are cleared.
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
