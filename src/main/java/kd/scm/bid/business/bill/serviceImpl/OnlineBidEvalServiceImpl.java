/*
 * Creates, deletes and scores the per-expert online evaluation bills that follow bid opening.
 * createByLastStep makes one bill for each eligible expert of each opened opening that uses online
 * evaluation, copying the opening's sections into it; deleteNextStepUnStarted removes the
 * project's not-started ones. saveSupplierScoreDetail writes item scores and supplier totals into
 * the bills' section rows, using section() to load each bill into a cache shared by both passes,
 * and saves all touched bills at the end.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class OnlineBidEvalServiceImpl implements IOnlineBidEvalService {

    @Override
    public void deleteNextStepUnStarted(DynamicObject project) {
        // Every not-started online evaluation of the project is removed, whichever opening it
        // belongs to; started or invalid ones stay.
        DeleteServiceHelper.delete(project.getDataEntityType().getAppId() + "_onlinebideval", new QFilter[]{
                new QFilter("bidproject", "=", project.getPkValue()), new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal())});
    }

    /** A technical opening is evaluated by its technical experts, a business one by its commercial experts. */
    @Override
    public void createByLastStep(DynamicObject project) {
        String appId = project.getDataEntityType().getAppId();
        List<DynamicObject> onlineEvals = new ArrayList<>();
        for (DynamicObject bidOpen : BusinessDataServiceHelper.load(appId + "_bidopen", "id,isonlineeval,opentype,org,evaluatedmethod,"
                + "bidopen_proficient.proficient,bidopen_proficient.proficient_technical,bidopen_proficient.proficient_commercial,"
                + "bidsection.sectionname", new QFilter[]{
                new QFilter("bidproject", "=", project.getPkValue()), new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())})) {
            // Openings without online evaluation get no bills.
            if (!bidOpen.getBoolean("isonlineeval")) {
                continue;
            }
            String openType = bidOpen.getString("opentype");
            for (DynamicObject row : bidOpen.getDynamicObjectCollection("bidopen_proficient")) {
                DynamicObject proficient = row.getDynamicObject("proficient");
                // && binds tighter than ||, so each line is its own reason to skip: no expert, a
                // technical opening and an expert not marked technical, a business opening and an
                // expert not marked commercial, or a live bill already existing for this opening
                // and expert. Any other opening type takes every expert.
                if (proficient == null || BidOpenTypeEnum.TECHNICAL.getValue().equals(openType) && !row.getBoolean("proficient_technical")
                        || BidOpenTypeEnum.BUSSINESS.getValue().equals(openType) && !row.getBoolean("proficient_commercial")
                        || hasLiveOne(appId, bidOpen, proficient)) {
                    continue;
                }
                DynamicObject onlineEval = BusinessDataServiceHelper.newDynamicObject(appId + "_onlinebideval");
                onlineEval.set("bidproject", project);
                onlineEval.set("org", bidOpen.get("org"));
                onlineEval.set("bidopenid", bidOpen.getPkValue());
                onlineEval.set("bidevaluator", proficient);
                onlineEval.set("evaltype", openType);
                onlineEval.set("evaluatedmethod", bidOpen.get("evaluatedmethod"));
                onlineEval.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
                // Each new bill gets one section row per section of the opening, keeping the
                // opening section's id in opensrcsectionid.
                DynamicObjectCollection sections = onlineEval.getDynamicObjectCollection("bidsection");
                for (DynamicObject openSection : bidOpen.getDynamicObjectCollection("bidsection")) {
                    DynamicObject section = sections.addNew();
                    section.set("sectionname", openSection.get("sectionname"));
                    section.set("opensrcsectionid", openSection.getPkValue());
                }
                onlineEvals.add(onlineEval);
            }
        }
        // All new bills are saved in one call after every opening is processed.
        SaveServiceHelper.save(onlineEvals.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObjectCollection listOnlineScoreDetailBySections(Long sectionId, String selectFields, String appId) {
        StringBuilder select = new StringBuilder();
        // Every field is read from the section's scoredetail entry and aliased to its trimmed
        // name, so "supplier, score" becomes "bidsection.scoredetail.supplier as
        // supplier,bidsection.scoredetail.score as score".
        for (String field : selectFields.split(",")) {
            select.append(select.length() == 0 ? "" : ",").append("bidsection.scoredetail.").append(field.trim())
                    .append(" as ").append(field.trim());
        }
        return QueryServiceHelper.query(appId + "_onlinebideval", select.toString(),
                new QFilter[]{new QFilter("bidsection.id", "=", sectionId)});
    }

    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> itemScores, List<HashMap<String, Object>> totals) {
        // Holds each online evaluation loaded so far, keyed by primary key, so item scores and
        // totals for the same bill change the same object and it is saved once.
        Map<Object, DynamicObject> evals = new LinkedHashMap<>();
        for (HashMap<String, Object> score : itemScores) {
            DynamicObject section = section(evals, score.get("section"));
            // A section id that no online evaluation holds is skipped.
            if (section == null) {
                continue;
            }
            DynamicObject row = null;
            // The loop does not stop at a match, so if several rows share the item and supplier
            // the last one is updated; with none a new row is added.
            for (DynamicObject detail : section.getDynamicObjectCollection("scoredetail")) {
                if (QFilter.same(detail.get("evalitem"), score.get("evalitemid")) && QFilter.same(detail.get("supplier"), score.get("supplierid_"))) {
                    row = detail;
                }
            }
            row = row == null ? section.getDynamicObjectCollection("scoredetail").addNew() : row;
            row.set("evalitem", score.get("evalitemid"));
            row.set("supplier", score.get("supplierid_"));
            row.set("score", score.get("suppscore_"));
        }
        for (HashMap<String, Object> total : totals) {
            DynamicObject section = section(evals, total.get("section"));
            if (section == null) {
                continue;
            }
            // All three total scores are copied onto every supplier row of that section whose
            // supplier matches; a total without a matching row changes nothing.
            for (DynamicObject supplierRow : section.getDynamicObjectCollection("supplierentry")) {
                if (QFilter.same(supplierRow.get("supplier"), total.get("supplierid_"))) {
                    supplierRow.set("technicalscore", total.get("technicalscore"));
                    supplierRow.set("commercialscore", total.get("commercialscore"));
                    supplierRow.set("totalscore", total.get("totalscore"));
                }
            }
        }
        SaveServiceHelper.save(evals.values().toArray(new DynamicObject[0]));
    }

    /** The section row of that id, from its online evaluation loaded once. */
    private static DynamicObject section(Map<Object, DynamicObject> evals, Object sectionId) {
        // The cache is searched first, so a section whose bill is already loaded needs no query.
        for (DynamicObject eval : evals.values()) {
            for (DynamicObject section : eval.getDynamicObjectCollection("bidsection")) {
                if (QFilter.same(section.getPkValue(), sectionId)) {
                    return section;
                }
            }
        }
        // Otherwise the section is looked up in the bid app and then the rebm app; the first bill
        // found is cached and the search is repeated against the cache. If neither app has it, the
        // result is null.
        for (String appId : new String[]{"bid", "rebm"}) {
            DynamicObject[] found = BusinessDataServiceHelper.load(appId + "_onlinebideval", "id,bidsection.id,"
                    + "bidsection.scoredetail.evalitem,bidsection.scoredetail.supplier,bidsection.scoredetail.score,"
                    + "bidsection.supplierentry.supplier,bidsection.supplierentry.technicalscore,"
                    + "bidsection.supplierentry.commercialscore,bidsection.supplierentry.totalscore",
                    new QFilter[]{new QFilter("bidsection.id", "=", sectionId)});
            if (found.length > 0) {
                evals.put(found[0].getPkValue(), found[0]);
                return section(evals, sectionId);
            }
        }
        return null;
    }

    private static boolean hasLiveOne(String appId, DynamicObject bidOpen, DynamicObject proficient) {
        // A bill counts as live unless its status is invalid (XX), so an expert whose only bills
        // were voided gets a new one.
        for (DynamicObject onlineEval : BusinessDataServiceHelper.load(appId + "_onlinebideval", "id,billstatus", new QFilter[]{
                new QFilter("bidopenid", "=", bidOpen.getPkValue()), new QFilter("bidevaluator", "=", proficient.getPkValue())})) {
            if (!BillStatusEnum.INVALIDXX.getVal().equals(onlineEval.getString("billstatus"))) {
                return true;
            }
        }
        return false;
    }
}
