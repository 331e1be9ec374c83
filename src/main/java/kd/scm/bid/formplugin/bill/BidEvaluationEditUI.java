/*
 * Rebuilds and ranks the per-section evaluation result rows of a bid evaluation bill each time the
 * form binds its data. After a successful save, submit, audit or unaudit, it also writes
 * per-supplier technical and business pass results to bid_tendergradingdetail. calculateRank
 * gathers eligible suppliers from the linked bid opening and merges stored pass results, averaged
 * expert scores and clarified prices into one map per supplier. It then sorts that map by the
 * opening's evaluation method and writes ranked rows back into the model. Candidate flags and
 * remarks from the old rows are carried over, because every row is cleared and recreated. Pass
 * results held in the page cache under per-section, per-supplier keys are what
 * saveTenderGradingDetail persists.
 */
package kd.scm.bid.formplugin.bill;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.formplugin.bill.util.BidEvaluationUtil;
import kd.scm.bid.formplugin.bill.util.TenderGradingUtil;

/**
 * 评标结果编辑界面插件
 */
public class BidEvaluationEditUI extends AbstractFormPlugin implements RowClickEventListener, SelectRowsEventListener {

    /**
     * Used only by calculateRank to load the bid opening, with its sections and supplier entries,
     * for this bill's bidopenid and the current app id.
     */
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();

    /**
     * Assigned in afterBindData and read in itemClick, so the editdoc button depends on data
     * binding having run first; until then the field is null.
     */
    private BidEvaluationDocAttachmentListener docListener;

    /**
     * One logger for all instances; afterDoOperation writes a line through it before each grading
     * detail write.
     */
    private static Log logger = LogFactory.getLog(BidEvaluationEditUI.class);

    /**
     * The ranking is rebuilt before the model is bound to the view, so on each bind the result
     * entries reflect current opening data, scores and clarifications rather than the rows last
     * saved.
     */
    @Override
    public void beforeBindData(EventObject e) {
        calculateRank();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 评标报告：附件面板删除模板生成的报告时清空评标的报告字段，工具栏"编辑评标报告"在线编辑
        docListener = new BidEvaluationDocAttachmentListener(this, this.getModel());
        // The form must contain a control keyed attachmentpanel. The listener registered on it is
        // the same instance that itemClick later uses for online editing of the report.
        AttachmentPanel reportPanel = this.getControl("attachmentpanel");
        reportPanel.addUploadListener(docListener);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the editdoc toolbar item is handled here. The current app id from the show
        // parameter is passed to the listener's editDoc.
        if ("editdoc".equals(evt.getItemKey())) {
            docListener.editDoc(this.getView().getFormShowParameter().getServiceAppId());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // The event source is cast to AbstractOperate to read its operate key; only the refresh
        // key has an effect.
        AbstractOperate cotrol = (AbstractOperate) event.getSource();
        String operateKey = cotrol.getOperateKey();
        // A refresh leaves the flag isRefresh set to "true" in this page's cache before the
        // operation runs; nothing else is changed.
        if (operateKey.equals("refresh")) {
            this.getView().getPageCache().put("isRefresh", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        OperationResult operationResult = event.getOperationResult();
        String operateKey = event.getOperateKey();
        // The write runs only for these four operation keys, and only when the operation result
        // reports success, so a failed save leaves bid_tendergradingdetail untouched.
        if (operateKey.equals("save") || operateKey.equals("submit") || operateKey.equals("audit")
                || operateKey.equals("unaudit")) {
            boolean success = operationResult.isSuccess();
            if (success) {
                logger.info("SAVERanking！");
                saveTenderGradingDetail();
            }
        }
    }

    /**
     * 保存投标分组的技术标、商务标评审结果：分组界面把改动的结果放在本页缓存（proficient_tech_、proficient_bus_
     * 接开标标段_供应商），按标段、供应商写入bid_tendergradingdetail
     */
    private void saveTenderGradingDetail() {
        // The bill's primary key ties every detail row to this evaluation. This method runs only
        // from afterDoOperation, once the operation has succeeded.
        Object evaluationId = this.getModel().getDataEntity().getPkValue();
        IPageCache pageCache = this.getView().getPageCache();
        List<DynamicObject> details = new ArrayList<>();
        // Walks each section entry and its result rows, so only suppliers present in the rebuilt
        // result entries are considered; cached values for any other supplier are ignored.
        for (DynamicObject section : this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsectionenroll")) {
            Long openSectionId = section.getLong("opensectid");
            for (DynamicObject result : section.getDynamicObjectCollection("bidevalresult")) {
                Long supplierId = result.getDynamicObject("supplier").getLong("id");
                // Each key joins a prefix with the open section id and the supplier id as built by
                // TenderGradingUtil.getEvalResultKey. A null value is treated as no change for
                // that result.
                String techEvalResult = pageCache.get(TenderGradingUtil.getEvalResultKey("proficient_tech_", openSectionId, supplierId.toString()));
                String busEvalResult = pageCache.get(TenderGradingUtil.getEvalResultKey("proficient_bus_", openSectionId, supplierId.toString()));
                // A supplier with neither result cached is skipped, so unchanged suppliers cause
                // no database read or write.
                if (techEvalResult == null && busEvalResult == null) {
                    continue;
                }
                // Finds the existing detail by evaluation, open section and supplier, loading only
                // the id and the two result fields needed for the update.
                DynamicObject detail = BusinessDataServiceHelper.loadSingle("bid_tendergradingdetail", "id,techevalresult,busevalresult", new QFilter[]{
                        new QFilter("evaluationid", "=", evaluationId), new QFilter("opensectionid", "=", openSectionId),
                        new QFilter("supplierid", "=", supplierId)});
                // When no row exists, a new one gets the identifying fields plus the section name.
                // calculateRank later matches on that name when backfilling technical results from
                // a technical evaluation.
                if (detail == null) {
                    detail = BusinessDataServiceHelper.newDynamicObject("bid_tendergradingdetail");
                    detail.set("evaluationid", evaluationId);
                    detail.set("opensectionid", openSectionId);
                    detail.set("sectionname", section.getString("sectname"));
                    detail.set("supplierid", supplierId);
                }
                // A result is set only when it is cached. Caching just a technical result
                // therefore keeps the stored business result of an existing row, and the reverse
                // also holds.
                if (techEvalResult != null) {
                    detail.set("techevalresult", techEvalResult);
                }
                if (busEvalResult != null) {
                    detail.set("busevalresult", busEvalResult);
                }
                details.add(detail);
            }
        }
        // All collected details are saved in one call; when nothing was cached the array is empty.
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * 计算排名
     */
    public void calculateRank() {

        // 评标结果
        DynamicObject bidEvaluation = this.getModel().getDataEntity();
        // Precondition: bidopenid must hold a value, since its string form is parsed as a long.
        // The bid opening loaded next is read directly, so it must exist as well.
        Long bidopenid = Long.parseLong(this.getModel().getValue("bidopenid").toString());
        // 开标结果
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        DynamicObject bidOpen = bidOpenService.getBidOpenByIdAndType(bidopenid, serviceAppId);
        String evaltype = bidEvaluation.getString("evaltype");
        // The opening's evaluatedmethod, not this bill's, chooses which of the DX, DL or DL_DX
        // ranking branches runs. Any other value leaves every rebuilt section without result rows.
        String evalMethod = bidOpen.getString("evaluatedmethod");
        // 获取分段信息
        DynamicObjectCollection bidsection_DOC = bidOpen.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection bidsectionenrollCol = bidEvaluation.getDynamicObjectCollection("bidsectionenroll");
        /*
          候选人buffer
         */
        Map<Long, Map<Long, Map<String, Object>>> mapCandidate = new HashMap<>();
        // Maps section name and supplier primary key to the masked supplier name. It stays empty
        // unless dark evaluation applies, in which case supplierName_dark lookups return null.
        Table<String, Object, String> darkTable = HashBasedTable.create();
        // In dark evaluation the real-name column is hidden and the masked one stays; otherwise
        // the masked column is hidden.
        if (BidDarkUtil.isDarkEvaluation(serviceAppId, bidopenid, evaltype)) {
            darkTable = BidDarkUtil.getEvaluationDark(serviceAppId, bidopenid);
            this.getView().setVisible(Boolean.FALSE, "suppliername");
        } else {
            this.getView().setVisible(Boolean.FALSE, "suppliername_dark");
        }
        // Snapshot of the old result rows, taken before they are cleared below: open section id,
        // then supplier id, then that row's values. Only candidate and remark are restored from it
        // later.
        if (bidsectionenrollCol != null && bidsectionenrollCol.size() > 0) {
            for (DynamicObject bidSectionenroll_DO : bidsectionenrollCol) {
                Map<Long, Map<String, Object>> map = new HashMap<>();
                // 评标结果分录
                DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
                for (DynamicObject bidevalResult_DOCC : bidevalResult_DOC) {
                    Map<String, Object> map1 = new HashMap<>();
                    map1.put("supplier", bidevalResult_DOCC.getDynamicObject("supplier"));
                    map1.put("suppliername", bidevalResult_DOCC.getString("supplierName"));
                    map1.put("suppliername_dark", bidevalResult_DOCC.getString("supplierName_dark"));
                    map1.put("suppliernumber", bidevalResult_DOCC.getString("supplierNumber"));
                    map1.put("candidate", bidevalResult_DOCC.getBoolean("candidate"));
                    map1.put("remark", bidevalResult_DOCC.getString("remark"));
                    // Keyed by supplier id, so two old rows for the same supplier in one section
                    // keep only the later row's values.
                    map.put(bidevalResult_DOCC.getDynamicObject("supplier").getLong("id"), map1);
                }
                mapCandidate.put(bidSectionenroll_DO.getLong("opensectid"), map);
            }
        }
        // The section entries are cleared so they can be rebuilt from the opening's sections. This
        // step must follow the snapshot above, or the user's candidate and remark choices would be
        // lost.
        if (bidsectionenrollCol != null && bidsectionenrollCol.size() > 0) {
            bidsectionenrollCol.clear();
        }
        // 评标类型
        String evalType = bidEvaluation.getString("evaltype");
        // 技术标评标不合格的否决原因
        String techEvalResult = ResManager.loadKDString("技术标评标不合格", "BidEvaluationEditUI_4",
                "scm-bid-formplugin", new Object[0]);
        // 商务标评标不合格的否决原因
        String busEvalResult = ResManager.loadKDString("商务标评标不合格", "BidEvaluationEditUI_5",
                "scm-bid-formplugin", new Object[0]);
        // Working map for the current section, keyed by supplier primary key and cleared at the
        // start of each section. Each value holds tenderPrice, costrate_rel, names, pass results,
        // summed scores with their counts, comprehensivescore, candidate and remark.
        Map<Object, Map<String, Object>> mapSupplier = new HashMap<>();
        // One section entry is created per section of the bid opening, in the opening's order,
        // with sectname and opensectid copied from it.
        for (DynamicObject bidsection_DO : bidsection_DOC) {
            DynamicObject bidSectionenroll_DO = bidsectionenrollCol.addNew();
            String sectionName = bidsection_DO.getString("sectionname");
            bidSectionenroll_DO.set("sectname", sectionName);
            bidSectionenroll_DO.set("opensectid", bidsection_DO.getLong("id"));
            // 评标结果分录
            DynamicObjectCollection bidevalResult_DOC = bidSectionenroll_DO.getDynamicObjectCollection("bidevalresult");
            // 投标供应商
            DynamicObjectCollection supplierEntry_DOC = bidsection_DO.getDynamicObjectCollection("supplierentry");
            // BUSSINESS是商务标 TECHNICAL是技术标
            mapSupplier.clear();
            // Every supplier entry of the section is tested for eligibility; those that fail are
            // absent from all later steps and get no result row.
            for (DynamicObject supplierEntry_DO : supplierEntry_DOC) {
                // 是否投标
                boolean isTender = supplierEntry_DO.getBoolean("supplier_istender");
                // 否决
                boolean isOut = supplierEntry_DO.getBoolean("supplier_isinvalid");
                // 参与评标
                boolean isOuts = supplierEntry_DO.getBoolean("evalsupplierinvalid");
                // 否决原因
                String evalResult = supplierEntry_DO.getString("supplier_invalidreason");
                // A supplier must have tendered and either be valid, or be invalid while
                // evalsupplierinvalid is set. Example: tendered, invalid and evalsupplierinvalid
                // true is admitted under MULTI whatever its reason text. An evaltype other than
                // MULTI, BUSSINESS or TECHNICAL admits no supplier.
                if ("MULTI".equals(evalType)) {
                    if ((isTender && !isOut) || (isTender && isOut && isOuts)) {
                        // 供应商
                        DynamicObject supplier = supplierEntry_DO.getDynamicObject("supplier");
                        // 投标价
                        BigDecimal tenderPrice = supplierEntry_DO.getBigDecimal("supplier_tenderprice");
                        Map<String, Object> map = new HashMap<>();
                        map.put("tenderPrice", tenderPrice);
                        map.put("costrate_rel", supplierEntry_DO.get("supplier_rate"));
                        map.put("supplier", supplier);
                        map.put("supplierNumber", supplier.get("number"));
                        map.put("supplierName", supplier.get("name"));
                        map.put("supplierName_dark", darkTable.get(sectionName, supplier.getPkValue()));
                        // Keyed by supplier primary key, so a supplier listed twice in
                        // supplierentry keeps only the later entry's price and rate.
                        mapSupplier.put(supplier.getPkValue(), map);
                    }
                } else {
                    if ("BUSSINESS".equals(evalType)) {
                        // For a business evaluation, an invalid supplier is dropped only when its
                        // reason equals the localized technical-fail text exactly. A reason worded
                        // differently, or in another language, does not match and the supplier
                        // stays in.
                        if ((isTender && !isOut) || (isTender && isOut && isOuts && !techEvalResult.equals(evalResult))) {
                            // 供应商
                            DynamicObject supplier = supplierEntry_DO.getDynamicObject("supplier");
                            // 投标价
                            BigDecimal tenderPrice = supplierEntry_DO.getBigDecimal("supplier_tenderprice");
                            Map<String, Object> map = new HashMap<>();
                            map.put("tenderPrice", tenderPrice);
                            map.put("costrate_rel", supplierEntry_DO.get("supplier_rate"));
                            map.put("supplier", supplier);
                            map.put("supplierNumber", supplier.get("number"));
                            map.put("supplierName", supplier.get("name"));
                            map.put("supplierName_dark", darkTable.get(sectionName, supplier.getPkValue()));
                            mapSupplier.put(supplier.getPkValue(), map);
                        }
                    } else if ("TECHNICAL".equals(evalType)) {
                        // Mirror of the business rule: for a technical evaluation, an invalid
                        // supplier is dropped only when its reason equals the localized
                        // business-fail text.
                        if ((isTender && !isOut) || (isTender && isOut && isOuts && !busEvalResult.equals(evalResult))) {
                            // 供应商
                            DynamicObject supplier = supplierEntry_DO.getDynamicObject("supplier");
                            // 投标价
                            BigDecimal tenderPrice = supplierEntry_DO.getBigDecimal("supplier_tenderprice");
                            Map<String, Object> map = new HashMap<>();
                            map.put("tenderPrice", tenderPrice);
                            map.put("costrate_rel", supplierEntry_DO.get("supplier_rate"));
                            map.put("supplier", supplier);
                            map.put("supplierNumber", supplier.get("number"));
                            map.put("supplierName", supplier.get("name"));
                            map.put("supplierName_dark", darkTable.get(sectionName, supplier.getPkValue()));
                            mapSupplier.put(supplier.getPkValue(), map);
                        }
                    }
                }
            }

            // 获取技术标商务标评标结果
            DynamicObjectCollection tenderGradingDetailLoadArray = QueryServiceHelper.query("bid_tendergradingdetail",
                    "evaluationid,opensectionid,supplierid,techevalresult,busevalresult", new QFilter[]{
                            new QFilter("evaluationid", "=", bidEvaluation.getPkValue())});

            // Stored pass results for the whole evaluation are queried again for each section and
            // filtered here by open section id. Only suppliers already admitted receive
            // techevalresult and busevalresult; the comparators below rank "1" ahead of "0".
            for (int i = 0; i < tenderGradingDetailLoadArray.size(); i++) {
                DynamicObject dynamicObject = tenderGradingDetailLoadArray.get(i);
                if (dynamicObject.get("opensectionid").equals(bidsection_DO.getPkValue()) && mapSupplier.containsKey(dynamicObject.get("supplierid"))) {
                    Map<String, Object> map = mapSupplier.get(dynamicObject.get("supplierid"));
                    map.put("techevalresult", dynamicObject.get("techevalresult"));
                    map.put("busevalresult", dynamicObject.get("busevalresult"));
                }
            }


            // 技术标占比
            BigDecimal techweight = (BigDecimal) bidEvaluation.get("techweight");
            // 商务标占比
            BigDecimal commweight = (BigDecimal) bidEvaluation.get("commweight");
            BizLog.log(
                    ResManager.loadKDString("评标结果：", "BidEvaluationEditUI_6", "scm-bid-formplugin", new Object[0])
                            + bidsection_DO.getString("sectionname"));

            // 总评分表
            String scoreDetailSelectFields = "id,entryseq,technical,commercial,proficient,proficient.id,section.id,"
                    + "proficient.name,proficient.majortypenames,supplier.id,bidevaluationentry.supplier.id,"
                    + "bidevaluationentry.supplier.number,bidevaluationentry.supplier.name,commercialscore,"
                    + "technicalscore,bidevaluation.evaltype," + "bidevaluation.bidproject.id,bidevaluation.bidproject.bidopentype";
            // Score details are limited to this evaluation and matched by section name rather than
            // section id. Each row carries one expert's technical and commercial score for one
            // supplier.
            QFilter filters = new QFilter("bidevaluation.id", "=", bidEvaluation.getPkValue());
            filters.and(new QFilter("section.sectionname", "=", bidsection_DO.getString("sectionname")));
            DynamicObjectCollection bidEvalScoreDetailColl = QueryServiceHelper.query("bid_bidevalscoredetail",
                    scoreDetailSelectFields, new QFilter[]{filters});
            if (bidEvalScoreDetailColl != null && bidEvalScoreDetailColl.size() > 0) {
                for (int i = 0; i < bidEvalScoreDetailColl.size(); i++) {
                    DynamicObject dynamicObject = bidEvalScoreDetailColl.get(i);
                    if (mapSupplier.containsKey(dynamicObject.get("supplier.id"))) {
                        Map<String, Object> map = mapSupplier.get(dynamicObject.get("supplier.id"));
                        // 技术评分
                        BigDecimal technicalscore = dynamicObject.getBigDecimal("technicalscore");
                        // Only nonzero scores are summed and counted, so a blank or zero score
                        // does not pull the average down. Example: technical scores 80, 0 and 90
                        // give technicalCount 2 and technicalscore 170.
                        if (technicalscore != null && technicalscore.compareTo(BigDecimal.ZERO) != 0) {
                            if (map.get("technicalCount") != null) {
                                map.put("technicalCount", Integer.parseInt(map.get("technicalCount").toString()) + 1);
                                map.put("technicalscore", technicalscore.add((BigDecimal) map.get("technicalscore")));
                            } else {
                                map.put("technicalCount", 1);
                                map.put("technicalscore", technicalscore);
                            }
                        }
                        // 商务评分
                        BigDecimal commercialscore = dynamicObject.getBigDecimal("commercialscore");
                        if (commercialscore != null && commercialscore.compareTo(BigDecimal.ZERO) != 0) {
                            if (map.get("commercialCount") != null) {
                                map.put("commercialCount", Integer.parseInt(map.get("commercialCount").toString()) + 1);
                                map.put("commercialscore", commercialscore.add((BigDecimal) map.get("commercialscore")));
                            } else {
                                map.put("commercialCount", 1);
                                map.put("commercialscore", commercialscore);
                            }
                        }
                    }
                }
            }
            // 计算平均分及综合评分
            for (Map map : mapSupplier.values()) {
                // After this pass technicalscore and commercialscore hold averages, or zero when
                // no nonzero score existed. The count keys stay in the map but are never written
                // to rows.
                BigDecimal technicalavgScore = BigDecimal.ZERO;
                // 技术
                if (map.get("technicalCount") != null) {
                    int technicalCount = Integer.parseInt(map.get("technicalCount").toString());
                    BigDecimal technicalscore = (BigDecimal) map.get("technicalscore");
                    // divide(divisor, 2) keeps the scale of the summed score and rounds with mode
                    // 2, ROUND_CEILING. Example: a sum of 159.5 over 2 experts gives 79.8, not
                    // 79.75.
                    technicalavgScore = technicalscore.divide(new BigDecimal(technicalCount), 2);
                    map.put("technicalscore", technicalavgScore);
                } else {
                    map.put("technicalscore", BigDecimal.ZERO);
                }
                BigDecimal commercialavgScore = BigDecimal.ZERO;
                // 商务
                if (map.get("commercialCount") != null) {
                    int commercialCount = Integer.parseInt(map.get("commercialCount").toString());
                    BigDecimal commercialscore = (BigDecimal) map.get("commercialscore");
                    commercialavgScore = commercialscore.divide(new BigDecimal(commercialCount), 2);
                    map.put("commercialscore", commercialavgScore);
                } else {
                    map.put("commercialscore", BigDecimal.ZERO);
                }
                // 综合评分
                boolean isonlineeval = bidOpen.getBoolean("isonlineeval");
                String scoretype = bidOpen.getString("scoretype");
                // With online evaluation and score type sum, the two averages are added, so 85 and
                // 70 give 155. Otherwise they are weighted by the bill's techweight and
                // commweight: 85 × 0.6 + 70 × 0.4 gives 79. scoretype must be non-null whenever
                // isonlineeval is true.
                if (isonlineeval && scoretype.equals("sum")) {
                    map.put("comprehensivescore", technicalavgScore.add(commercialavgScore));
                } else {
                    // 按技术标、商务标占比计算综合评分
                    map.put("comprehensivescore", technicalavgScore.multiply(techweight).add(commercialavgScore.multiply(commweight)));
                }

            }
            // 有澄清
            DynamicObject[] clarifyDataArray = getQuestionClarify(bidEvaluation.getPkValue());
            // Clarifications are fetched again for each section, oldest submission first, and only
            // the clarification sections whose name matches the current section are applied, in
            // that order.
            if (clarifyDataArray != null && clarifyDataArray.length > 0) {
                for (int j = 0; j < clarifyDataArray.length; j++) {
                    DynamicObject clarifyData = clarifyDataArray[j];
                    DynamicObjectCollection clarifyBidSectionCol = clarifyData.getDynamicObjectCollection("bidsection");
                    for (DynamicObject clarifyBidSection : clarifyBidSectionCol) {
                        String clarifySectionName = clarifyBidSection.getString("sectionname");
                        if (bidsection_DO.getString("sectionname").equals(clarifySectionName)) {
                            DynamicObjectCollection clarifySupplierDetailCol = clarifyBidSection
                                    .getDynamicObjectCollection("supplierdetail");
                            clarifySupplierDetailCol.size();
                            // Rows whose pursupplier is not in the working map are skipped, so
                            // clarifications cannot add suppliers or reprice ineligible ones.
                            for (int i = 0; i < clarifySupplierDetailCol.size(); i++) {
                                DynamicObject supplierDetail = clarifySupplierDetailCol.get(i);
                                DynamicObject supplier = supplierDetail.getDynamicObject("pursupplier");
                                if (mapSupplier.containsKey(supplier.getPkValue())) {
                                    Map<String, Object> map = mapSupplier.get(supplier.getPkValue());
                                    // 用澄清明细的含税金额重新计算投标价
                                    BigDecimal tenderPrice = (BigDecimal) map.get("tenderPrice");
                                    // At index 0 the running price starts from zero instead of the
                                    // stored tender price, so that row's supplier gets the row's
                                    // inclutaxamount as its price. A matching row at a later index
                                    // adds to whatever the map holds. Example: stored price 1000
                                    // and rows of 300 then 200 for one supplier give 300, then
                                    // 500.
                                    if (i == 0) {
                                        tenderPrice = BigDecimal.ZERO;
                                    }
                                    // A null price at a later index is replaced by that row's
                                    // amount alone.
                                    if (tenderPrice == null) {
                                        map.put("tenderPrice", supplierDetail.getBigDecimal("inclutaxamount"));
                                    } else {
                                        map.put("tenderPrice", tenderPrice.add(supplierDetail.getBigDecimal("inclutaxamount")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Restores candidate and remark from the snapshot for suppliers still admitted to this
            // section. Suppliers no longer eligible lose their old values, and newly admitted ones
            // get null for both.
            long opensectid = bidSectionenroll_DO.getLong("opensectid");
            Map<Long, Map<String, Object>> candidateMap = mapCandidate.get(opensectid);
            if (!CollectionUtils.isEmpty(candidateMap)) {
                for (Map.Entry<Long, Map<String, Object>> entry : candidateMap.entrySet()) {
                    Object key = entry.getKey();
                    Map<String, Object> map2 = mapSupplier.get(key);
                    if (!CollectionUtils.isEmpty(map2)) {
                        Map<String, Object> value = entry.getValue();
                        map2.put("candidate", value.get("candidate"));
                        map2.put("remark", value.get("remark"));
                    }
                }
            }
            // 是否商务标
            boolean isBussiness = BidEvaluationUtil.getIsBussiness(evalMethod, evaltype, bidEvaluation);

            // Applies only to non-DL methods on a business evaluation whose project doctype is set
            // and is not BUSSINESS. In that case techevalresult comes from the project's technical
            // evaluation, not from this bill's own details.
            if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode()) && evaltype.equals("BUSSINESS")) {
                // 技术标评标结果回填
                DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
                String doctype = bidprojectInfo.getString("doctype");
                if (doctype == null || doctype.equals("")) {

                } else {
                    if (!doctype.equals("BUSSINESS")) {
                        Long technicalID = null;
                        DynamicObjectCollection bidevaluationCollection = QueryServiceHelper.query(
                                FormTypeConstants.getFormConstant("bidevaluation", BidEvaluationEditUI.class),
                                "id,evaltype,billstatus",
                                new QFilter[]{new QFilter("bidproject", "=", bidprojectInfo.getPkValue())});
                        // When several technical evaluations of the project have billstatus C, the
                        // last one returned by the query supplies the results.
                        for (DynamicObject bidevaluationInfo : bidevaluationCollection) {
                            if (bidevaluationInfo.getString("evaltype").equals("TECHNICAL")
                                    && bidevaluationInfo.getString("billstatus").equals("C")) {
                                technicalID = bidevaluationInfo.getLong("id");
                            }
                        }

                        DynamicObjectCollection tenderGradingDetailLoadArray1 = QueryServiceHelper.query("bid_tendergradingdetail",
                                "evaluationid,opensectionid,sectionname,supplierid,techevalresult,busevalresult",
                                new QFilter[]{new QFilter("evaluationid", "=", technicalID)});

                        // Details are matched by their stored sectionname. Only techevalresult is
                        // copied, overwriting any value this bill's own details set above.
                        for (int i = 0; i < tenderGradingDetailLoadArray1.size(); i++) {
                            DynamicObject dynamicObject = tenderGradingDetailLoadArray1.get(i);
                            if (dynamicObject.get("sectionname").equals(bidsection_DO.getString("sectionname"))
                                    && mapSupplier.containsKey(dynamicObject.get("supplierid"))) {
                                Map<String, Object> map = mapSupplier.get(dynamicObject.get("supplierid"));
                                map.put("techevalresult", dynamicObject.get("techevalresult"));
                            }

                        }

                    }
                }

            }
            // Each method branch sorts the section's suppliers and writes one row per supplier,
            // ranked 1, 2, 3… in sorted order. Collections.sort is stable, so suppliers the
            // comparator calls equal keep the map's iteration order.
            if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode())) {
                // 合格的优先，均合格时投标报价低的优先
                List<Map.Entry<Object, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
                // Missing prices count as zero, and missing or empty results count as "0". When
                // isBussiness is true only the business result decides, with two qualified
                // suppliers ordered by ascending price. Otherwise both results must be "1" to rank
                // ahead. Example: A with 1/1 at 900 beats B with 1/0 at 800; if B also had 1/1, B
                // would win on price.
                Collections.sort(list, new Comparator<Map.Entry<Object, Map<String, Object>>>() {

                    @Override
                    public int compare(Map.Entry<Object, Map<String, Object>> o1, Map.Entry<Object, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue();
                        Map<String, Object> map2 = o2.getValue();
                        BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderPrice");
                        BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderPrice");
                        String techevalresult1 = (String) map1.get("techevalresult");
                        String busevalresult1 = (String) map1.get("busevalresult");
                        String techevalresult2 = (String) map2.get("techevalresult");
                        String busevalresult2 = (String) map2.get("busevalresult");
                        if (tenderPrice1 == null) {
                            tenderPrice1 = BigDecimal.ZERO;
                        }
                        if (tenderPrice2 == null) {
                            tenderPrice2 = BigDecimal.ZERO;
                        }
                        if (techevalresult1 == null || techevalresult1.equals("")) {
                            techevalresult1 = "0";
                        }
                        if (techevalresult2 == null || techevalresult2.equals("")) {
                            techevalresult2 = "0";
                        }
                        if (busevalresult1 == null || busevalresult1.equals("")) {
                            busevalresult1 = "0";
                        }
                        if (busevalresult2 == null || busevalresult2.equals("")) {
                            busevalresult2 = "0";
                        }
                        if (isBussiness) {
                            if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
                                return 0;
                            } else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
                                return 1;
                            } else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
                                return -1;
                            } else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        } else {
                            // MULTI
                            if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
                                    && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                return 0;
                            } else if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
                                    && techevalresult2.equals("1") && busevalresult2.equals("1")) {
                                return 1;
                            } else if (techevalresult1.equals("1") && busevalresult1.equals("1")
                                    && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                return -1;
                            } else if (techevalresult1.equals("1") && busevalresult1.equals("1") && techevalresult2.equals("1")
                                    && busevalresult2.equals("1")) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        }
                        // Result values other than "0" or "1" match no branch, so such pairs
                        // compare as equal.
                        return 0;
                    }
                });
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> map = list.get(i).getValue();
                    DynamicObject bidevalResult_DOCC = bidevalResult_DOC.addNew();
                    bidevalResult_DOCC.set("supplier", map.get("supplier"));
                    bidevalResult_DOCC.set("suppliername", map.get("supplierName"));
                    bidevalResult_DOCC.set("suppliername_dark", map.get("supplierName_dark"));
                    bidevalResult_DOCC.set("suppliernumber", map.get("supplierNumber"));
                    bidevalResult_DOCC.set("technicalresult", map.get("techevalresult"));
                    bidevalResult_DOCC.set("commercialresult", map.get("busevalresult"));
                    bidevalResult_DOCC.set("tenderprice", map.get("tenderPrice"));
                    bidevalResult_DOCC.set("costrate_rel", map.get("costrate_rel"));
                    bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
                    bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
                    bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
                    // Ranking is the 1-based position in the sorted list, so ties still get
                    // distinct consecutive ranks.
                    bidevalResult_DOCC.set("ranking", i + 1);
                    bidevalResult_DOCC.set("candidate", map.get("candidate"));
                    bidevalResult_DOCC.set("remark", map.get("remark"));
                }
                // DX ranks without scores, so the three score columns are hidden; a business-only
                // ranking also hides the technical result column.
                this.getView().setVisible(Boolean.FALSE, "technicalscore", "commercialscore", "score");
                if (isBussiness) {
                    this.getView().setVisible(Boolean.FALSE, "technicalresult");
                }
            } else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
                // 综合分数大的优先，综合分相同则投标报价低的优先
                List<Map.Entry<Object, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
                // A higher comprehensive score comes first, and ties go to the lower tender price;
                // missing values count as zero. Example: 88 at 1200 ranks before 85 at 900, and
                // two suppliers at 88 are ordered 900 before 1200.
                Collections.sort(list, new Comparator<Map.Entry<Object, Map<String, Object>>>() {

                    @Override
                    public int compare(Map.Entry<Object, Map<String, Object>> o1, Map.Entry<Object, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue();
                        Map<String, Object> map2 = o2.getValue();
                        BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                        BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");
                        BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderPrice");
                        BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderPrice");
                        if (tenderPrice1 == null) {
                            tenderPrice1 = BigDecimal.ZERO;
                        }
                        if (tenderPrice2 == null) {
                            tenderPrice2 = BigDecimal.ZERO;
                        }

                        if (comprehensivescore1 == null) {
                            comprehensivescore1 = BigDecimal.ZERO;
                        }
                        if (comprehensivescore2 == null) {
                            comprehensivescore2 = BigDecimal.ZERO;
                        }

                        // The decide-way reference is read from the model on every comparison.
                        // When its id is one of the two fixed ids, suppliers are ordered by
                        // ascending tender price alone and the score is ignored.
                        DynamicObject evaobject = BidEvaluationEditUI.this.getModel().getDataEntity(true)
                                .getDynamicObject("evaluatedecideway");
                        if (evaobject != null) {
                            evaobject.getString("name");
                            Long typeId = evaobject.getLong("id");
                            if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        }
                        if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                            return tenderPrice1.compareTo(tenderPrice2);
                        } else {
                            return comprehensivescore2.compareTo(comprehensivescore1);
                        }
                    }

                });
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> map = list.get(i).getValue();
                    DynamicObject bidevalResult_DOCC = bidevalResult_DOC.addNew();
                    bidevalResult_DOCC.set("supplier", map.get("supplier"));
                    bidevalResult_DOCC.set("suppliername", map.get("supplierName"));
                    bidevalResult_DOCC.set("suppliername_dark", map.get("supplierName_dark"));
                    bidevalResult_DOCC.set("suppliernumber", map.get("supplierNumber"));
                    bidevalResult_DOCC.set("technicalresult", map.get("techevalresult"));
                    bidevalResult_DOCC.set("commercialresult", map.get("busevalresult"));
                    bidevalResult_DOCC.set("tenderprice", map.get("tenderPrice"));
                    bidevalResult_DOCC.set("costrate_rel", map.get("costrate_rel"));
                    bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
                    bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
                    bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
                    bidevalResult_DOCC.set("ranking", i + 1);
                    bidevalResult_DOCC.set("candidate", map.get("candidate"));
                    bidevalResult_DOCC.set("remark", map.get("remark"));
                }
                if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
                    // DL ranks by score and price only, so both pass result columns are hidden.
                    this.getView().setVisible(Boolean.FALSE, "technicalresult", "commercialresult");
                }
            } else if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL_DX.getCode())) {
                // 混合评标法
                List<Map.Entry<Object, Map<String, Object>>> list = new ArrayList<>(mapSupplier.entrySet());
                // 合格的优先，综合分数大的优先推荐，综合分相同则投标报价低的优先
                Collections.sort(list, new Comparator<Map.Entry<Object, Map<String, Object>>>() {

                    // Qualification is checked first, as in DX, with missing prices and scores
                    // counted as zero and missing results as "0". When isBussiness is true, two
                    // business-qualified suppliers are ordered by ascending tender price without
                    // looking at the score.
                    @Override
                    public int compare(Map.Entry<Object, Map<String, Object>> o1, Map.Entry<Object, Map<String, Object>> o2) {
                        Map<String, Object> map1 = o1.getValue();
                        Map<String, Object> map2 = o2.getValue();
                        BigDecimal comprehensivescore1 = (BigDecimal) map1.get("comprehensivescore");
                        BigDecimal comprehensivescore2 = (BigDecimal) map2.get("comprehensivescore");
                        String techevalresult1 = (String) map1.get("techevalresult");
                        String busevalresult1 = (String) map1.get("busevalresult");
                        String techevalresult2 = (String) map2.get("techevalresult");
                        String busevalresult2 = (String) map2.get("busevalresult");
                        BigDecimal tenderPrice1 = (BigDecimal) map1.get("tenderPrice");
                        BigDecimal tenderPrice2 = (BigDecimal) map2.get("tenderPrice");
                        if (tenderPrice1 == null) {
                            tenderPrice1 = BigDecimal.ZERO;
                        }
                        if (tenderPrice2 == null) {
                            tenderPrice2 = BigDecimal.ZERO;
                        }

                        if (comprehensivescore1 == null) {
                            comprehensivescore1 = BigDecimal.ZERO;
                        }
                        if (comprehensivescore2 == null) {
                            comprehensivescore2 = BigDecimal.ZERO;
                        }
                        if (techevalresult1 == null || techevalresult1.equals("")) {
                            techevalresult1 = "0";
                        }
                        if (techevalresult2 == null || techevalresult2.equals("")) {
                            techevalresult2 = "0";
                        }
                        if (busevalresult1 == null || busevalresult1.equals("")) {
                            busevalresult1 = "0";
                        }
                        if (busevalresult2 == null || busevalresult2.equals("")) {
                            busevalresult2 = "0";
                        }
                        if (isBussiness) {
                            if (busevalresult1.equals("0") && busevalresult2.equals("0")) {
                                return 0;
                            } else if (busevalresult1.equals("0") && busevalresult2.equals("1")) {
                                return 1;
                            } else if (busevalresult1.equals("1") && busevalresult2.equals("0")) {
                                return -1;
                            } else if (busevalresult1.equals("1") && busevalresult2.equals("1")) {
                                return tenderPrice1.compareTo(tenderPrice2);
                            }
                        } else {
                            // MULTI
                            if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
                                    && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                // Unlike DX, two unqualified suppliers are not left tied but
                                // ordered by descending comprehensive score.
                                return comprehensivescore2.compareTo(comprehensivescore1);
                            } else if ((techevalresult1.equals("0") || busevalresult1.equals("0"))
                                    && techevalresult2.equals("1") && busevalresult2.equals("1")) {
                                return 1;
                            } else if (techevalresult1.equals("1") && busevalresult1.equals("1")
                                    && (techevalresult2.equals("0") || busevalresult2.equals("0"))) {
                                return -1;
                            } else if (techevalresult1.equals("1") && busevalresult1.equals("1")
                                    && (techevalresult2.equals("1") || busevalresult2.equals("1"))) {
                                // Two qualified suppliers follow the same rules as DL: the fixed
                                // decide-way ids mean price alone; otherwise higher score first,
                                // then lower price.
                                DynamicObject evaobject = BidEvaluationEditUI.this.getModel().getDataEntity(true)
                                        .getDynamicObject("evaluatedecideway");
                                if (evaobject != null) {
                                    evaobject.getString("name");
                                    Long typeId = evaobject.getLong("id");
                                    if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                                        return tenderPrice1.compareTo(tenderPrice2);
                                    }
                                }
                                if (comprehensivescore1.compareTo(comprehensivescore2) == 0) {
                                    return tenderPrice1.compareTo(tenderPrice2);
                                } else {
                                    return comprehensivescore2.compareTo(comprehensivescore1);
                                }
                            }
                        }
                        return 0;
                    }
                });
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> map = list.get(i).getValue();
                    DynamicObject bidevalResult_DOCC = bidevalResult_DOC.addNew();
                    bidevalResult_DOCC.set("supplier", map.get("supplier"));
                    bidevalResult_DOCC.set("suppliername", map.get("supplierName"));
                    bidevalResult_DOCC.set("suppliername_dark", map.get("supplierName_dark"));
                    bidevalResult_DOCC.set("suppliernumber", map.get("supplierNumber"));
                    bidevalResult_DOCC.set("technicalresult", map.get("techevalresult"));
                    bidevalResult_DOCC.set("commercialresult", map.get("busevalresult"));
                    bidevalResult_DOCC.set("tenderprice", map.get("tenderPrice"));
                    bidevalResult_DOCC.set("costrate_rel", map.get("costrate_rel"));
                    bidevalResult_DOCC.set("technicalscore", map.get("technicalscore"));
                    bidevalResult_DOCC.set("commercialscore", map.get("commercialscore"));
                    bidevalResult_DOCC.set("score", map.get("comprehensivescore"));
                    bidevalResult_DOCC.set("ranking", i + 1);
                    bidevalResult_DOCC.set("candidate", map.get("candidate"));
                    bidevalResult_DOCC.set("remark", map.get("remark"));
                }

                if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
                    this.getView().setVisible(Boolean.FALSE, "technicalresult", "commercialresult");
                }
            }
        }
        // Runs after all sections are built and can override the per-branch hiding above for
        // business evaluations.
        this.setTechnicalResultVisible(bidEvaluation, evaltype, evalMethod);
        // With exactly one section, the left pane of splitcontainerap is collapsed; with two or
        // more it stays as laid out.
        if (bidsection_DOC.size() == 1) {
            SplitContainer splitCon = (SplitContainer) this.getView().getControl("splitcontainerap");
            splitCon.changeFlexStatus(SplitDirection.left, true);
        }

        // A project whose doctype is BUSSINESS hides the technical score column; a null or empty
        // doctype changes nothing here.
        DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
        String doctype = bidprojectInfo.getString("doctype");
        if (doctype == null || doctype.equals("")) {

        } else {
            if (doctype.equals("BUSSINESS")) {
                this.getView().setVisible(Boolean.FALSE, "technicalscore");
            }
        }
        // Technical evaluations hide the advconap2 container.
        if (evaltype.equals("TECHNICAL")) {
            this.getView().setVisible(Boolean.FALSE, "advconap2");
        }

    }

    /**
     * 设置技术标评标结果可见性
     */
    public void setTechnicalResultVisible(DynamicObject bidEvaluation, String evaltype, String evalMethod) {
        // Only business evaluations change the technical result column. With a BUSSINESS doctype
        // the column is hidden for non-DL methods and left as set for DL. Any other evaltype or
        // doctype leaves visibility as calculateRank set it.
        DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
        String doctype = bidProject.getString("doctype");
        if (StringUtils.equals(evaltype, "BUSSINESS") && StringUtils.isNotEmpty(doctype)
                && StringUtils.equals(doctype, "BUSSINESS")) {
            if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
                this.getView().setVisible(Boolean.FALSE, "technicalresult");
            }
        }
        // With a MULTI doctype and a non-DL method the column is shown, which reverses any hiding
        // done earlier in the DX branch; under DL it is hidden.
        if (StringUtils.equals(evaltype, "BUSSINESS") && StringUtils.isNotEmpty(doctype)
                && StringUtils.equals(doctype, "MULTI")) {
            if (!StringUtils.equals(evalMethod, BidEvalMethodEnum.DL.getCode())) {
                this.getView().setVisible(Boolean.TRUE, "technicalresult");
            } else {
                this.getView().setVisible(Boolean.FALSE, "technicalresult");
            }

        }

    }

    /**
     * 查询询标澄清投标澄清数据
     */
    public DynamicObject[] getQuestionClarify(Object bidEvaluationId) {
        // All four filters must hold: this evaluation, clarified status, resubmitted tenders set,
        // and a clarify type equal to either the BUSSINESS or the MULTI value.
        QFilter clarifyTypeFilter = null;
        clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue())
                .or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));
        QFilter billStatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
        QFilter reSubMissTendersFilter = new QFilter("resubmisstenders", "=", Boolean.TRUE);
        QFilter bidEvaluationFilter = new QFilter("bidevaluationid", "=", bidEvaluationId);
        // The selection includes the section name used for matching, plus
        // supplierdetail.pursupplier and supplierdetail.inclutaxamount, which calculateRank uses
        // to reprice suppliers.
        StringBuilder selectProper = new StringBuilder(
                "id,submitdate,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,clarifysupplier,clarifytype,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,"
                        + "supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,"
                        + "supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate,supplierdetail.bd_taxrate");
        // The form is the current app id followed by _questionclarify. Sorting by submitdate
        // ascending makes later clarifications apply after earlier ones when calculateRank sums
        // their amounts.
        DynamicObject[] dataArray = BusinessDataServiceHelper.load(
                this.getView().getFormShowParameter().getServiceAppId() + "_questionclarify", selectProper.toString(),
                new QFilter[]{bidEvaluationFilter, billStatusFilter, clarifyTypeFilter, reSubMissTendersFilter},
                "submitdate asc");
        return dataArray;
    }
}
