/*
 * Reads and writes evaluation-stage records: the evaluation itself, its price clarification and
 * its per-expert score details, plus queries keyed by an evaluation id or a section row id.
 * getOnlineEvalResult folds every expert's online verdicts into per-expert entries and one joint
 * pass or fail per section and supplier, with vote doing the counting. saveSupplierScoreDetail
 * first upserts the detail records and saves them in one call, then writes the totals onto the
 * evaluation's bidder rows. Most entity names use the fixed app prefix, while
 * checkNextStepUnStarted and getOnlineEvalResult take the app from the project or from the caller.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidEvaluationServiceImpl implements IBidEvaluationService {

    private static final String APP = "bid";

    @Override
    public DynamicObject getBidEvaluation(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, APP + "_bidevaluation");
    }

    /** After the evaluation comes the decision: it has not started while every live one is still "not started". */
    @Override
    public boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        // The decision entity name takes the project's own app prefix. With no decisions at all
        // the loop does nothing and the method returns true.
        String appId = project.getDataEntityType().getAppId();
        for (DynamicObject decision : BusinessDataServiceHelper.load(appId + "_decision", "id,billstatus",
                new QFilter[]{new QFilter("bidproject", "=", project.getPkValue())})) {
            String status = decision.getString("billstatus");
            // A decision that is neither not-started nor invalid means the decision step has
            // begun, so the first such one ends the scan with false.
            if (!BillStatusEnum.DISBEGIN.getVal().equals(status) && !BillStatusEnum.INVALIDXX.getVal().equals(status)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DynamicObject getPriceClarify(Long bidEvaluationId, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(APP + "_priceclarify", selectFields,
                new QFilter[]{new QFilter("bidevaluation", "=", bidEvaluationId)});
    }

    @Override
    public DynamicObjectCollection listBidEvalScoreDetails(Long bidEvaluationId, String selectFields) {
        return QueryServiceHelper.query(APP + "_bidevalscoredetail", selectFields,
                new QFilter[]{new QFilter("bidevaluation", "=", bidEvaluationId)});
    }

    /** A supplier passes jointly when no more experts fail it than pass it. */
    @Override
    public Map<String, Object> getOnlineEvalResult(String appId, QFilter[] filters) {
        // results holds both kinds of entry returned to the caller; votes is a running balance per
        // section and supplier, +1 per pass and -1 per fail, turned into verdicts only after every
        // record is read.
        Map<String, Object> results = new HashMap<>();
        Map<String, Integer> votes = new HashMap<>();
        for (DynamicObject onlineEval : BusinessDataServiceHelper.load(appId + "_onlinebideval",
                "id,bidevaluator,bidsectionenroll.opensectionid,bidsectionenroll.supplierentry.supplier,"
                + "bidsectionenroll.supplierentry.techevalresult,bidsectionenroll.supplierentry.bsevalresult", filters)) {
            DynamicObject evaluator = onlineEval.getDynamicObject("bidevaluator");
            for (DynamicObject section : onlineEval.getDynamicObjectCollection("bidsectionenroll")) {
                for (DynamicObject supplierRow : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                    // A row without an evaluator or a supplier cannot be keyed and adds no vote.
                    if (evaluator == null || supplier == null) {
                        continue;
                    }
                    // Keys join the section id and primary keys with underscores: section 7,
                    // expert 3 and supplier 42 give 7_42 for the joint verdict and 7_3_42 for that
                    // expert's own verdict, each then prefixed with proficient_tech_ or
                    // proficient_bus_.
                    String sectionAndSupplier = section.getString("opensectionid") + "_" + supplier.getPkValue();
                    String sectionExpertSupplier = section.getString("opensectionid") + "_" + evaluator.getPkValue() + "_"
                            + supplier.getPkValue();
                    vote(results, votes, "proficient_tech_", sectionAndSupplier, sectionExpertSupplier,
                            supplierRow.getString("techevalresult"));
                    vote(results, votes, "proficient_bus_", sectionAndSupplier, sectionExpertSupplier,
                            supplierRow.getString("bsevalresult"));
                }
            }
        }
        for (Map.Entry<String, Integer> vote : votes.entrySet()) {
            // A balance of zero or more passes: two passes and one fail give +1 and "1", one of
            // each gives 0 and still "1", one pass and two fails give -1 and "0". The joint key
            // has no expert id, so it never overwrites an expert's own entry.
            results.put(vote.getKey(), vote.getValue() >= 0 ? "1" : "0");
        }
        return results;
    }

    private static void vote(Map<String, Object> results, Map<String, Integer> votes, String prefix, String sectionAndSupplier,
            String sectionExpertSupplier, String result) {
        // An empty or missing verdict is not a vote; any value other than "1" counts as a fail.
        if (result == null || result.isEmpty()) {
            return;
        }
        results.put(prefix + sectionExpertSupplier, result);
        votes.merge(prefix + sectionAndSupplier, "1".equals(result) ? 1 : -1, Integer::sum);
    }

    @Override
    public DynamicObjectCollection listBidEvalEntryBySections(Long sectionRowId, String selectFields) {
        StringBuilder select = new StringBuilder();
        // Each requested field is mapped to its path in the evaluation's section entry and aliased
        // back to the caller's name, so the rows keep the caller's keys: "entryseq, section,
        // section.name, supplier" becomes "bidsection.supplierentry.seq as entryseq,bidsection.id
        // as section,bidsection.name as section.name,bidsection.supplierentry.supplier as
        // supplier".
        for (String field : selectFields.split(",")) {
            String name = field.trim();
            String path;
            if ("entryseq".equals(name)) {
                path = "bidsection.supplierentry.seq";
            } else if ("section".equals(name) || name.startsWith("section.")) {
                path = "bidsection" + ("section".equals(name) ? ".id" : name.substring("section".length()));
            } else {
                path = "bidsection.supplierentry." + name;
            }
            select.append(select.length() == 0 ? "" : ",").append(path).append(" as ").append(name);
        }
        return QueryServiceHelper.query(APP + "_bidevaluation", select.toString(),
                new QFilter[]{new QFilter("bidsection.id", "=", sectionRowId)});
    }

    @Override
    public Long savePriceClarify(DynamicObject priceClarify) {
        SaveServiceHelper.save(new DynamicObject[]{priceClarify});
        // The primary key is read after the save and cast to Long, so the entity's key has to be a
        // Long.
        return (Long) priceClarify.getPkValue();
    }

    /** One score-detail record per expert, section and supplier; the totals go onto the section's bidder rows. */
    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> scoreDetails, List<HashMap<String, Object>> totals) {
        // Every detail is loaded or created first and all of them are saved together in one call;
        // the totals are handled only after that save.
        List<DynamicObject> changed = new ArrayList<>();
        for (HashMap<String, Object> detail : scoreDetails) {
            // A detail is identified by section, expert and supplier, read from the map keys
            // section, proficientid and supplierid_; an existing record only has its two scores
            // overwritten.
            QFilter[] filters = new QFilter[]{new QFilter("section", "=", detail.get("section")),
                    new QFilter("proficient", "=", detail.get("proficientid")), new QFilter("supplier", "=", detail.get("supplierid_"))};
            DynamicObject record = BusinessDataServiceHelper.loadSingle(APP + "_bidevalscoredetail", "id,technical,commercial", filters);
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(APP + "_bidevalscoredetail");
                // A new record is linked to the evaluation that owns this section row; if none
                // does, the link stays null and the record is still saved.
                DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(APP + "_bidevaluation", "id",
                        new QFilter[]{new QFilter("bidsection.id", "=", detail.get("section"))});
                record.set("bidevaluation", evaluation == null ? null : evaluation.getPkValue());
                record.set("section", detail.get("section"));
                record.set("proficient", detail.get("proficientid"));
                record.set("supplier", detail.get("supplierid_"));
            }
            record.set("technical", detail.get("technical_"));
            record.set("commercial", detail.get("commercial_"));
            changed.add(record);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        for (HashMap<String, Object> total : totals) {
            // Each total loads the evaluation that holds its section and saves it on its own, so
            // two totals for the same section load and save that evaluation twice.
            DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(APP + "_bidevaluation",
                    "id,bidsection.id,bidsection.supplierentry.supplier,bidsection.supplierentry.score",
                    new QFilter[]{new QFilter("bidsection.id", "=", total.get("section"))});
            if (evaluation == null) {
                continue;
            }
            for (DynamicObject section : evaluation.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject bidder : section.getDynamicObjectCollection("supplierentry")) {
                    // The section check leaves the evaluation's other sections untouched; only the
                    // matching supplier's row gets the score, taken from the total's commercial_
                    // value. A total with no matching row changes nothing but still leads to a
                    // save.
                    if (QFilter.same(section.getPkValue(), total.get("section")) && QFilter.same(bidder.get("supplier"), total.get("supplierid_"))) {
                        bidder.set("score", total.get("commercial_"));
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{evaluation});
        }
    }
}
