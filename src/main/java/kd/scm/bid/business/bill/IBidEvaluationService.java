package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 评标服务
 */
public interface IBidEvaluationService {

    /**
     * The whole evaluation bill, or null.
     */
    DynamicObject getBidEvaluation(Long id);

    /**
     * Whether the step after the given one (the decision after the evaluation) has not started yet on the project.
     */
    boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * The price clarification of the evaluation, or null.
     */
    DynamicObject getPriceClarify(Long bidEvaluationId, String selectFields);

    /**
     * The experts' score rows of the evaluation, as flat query rows.
     */
    DynamicObjectCollection listBidEvalScoreDetails(Long bidEvaluationId, String selectFields);

    /**
     * The pass ("1") or fail ("0") results of the online evaluations that pass the filters: each expert's under
     * "proficient_tech_/proficient_bus_" + opened section id + "_" + expert id + "_" + supplier id, and the
     * experts' joint one under "proficient_tech_/proficient_bus_" + opened section id + "_" + supplier id.
     */
    Map<String, Object> getOnlineEvalResult(String appId, QFilter[] filters);

    /**
     * The bidders of one section row of the evaluation (sub-entry supplierentry), as flat query rows keyed by the
     * fields asked for: id, entryseq, section (the section row), section.* and the bidder row's own fields.
     */
    DynamicObjectCollection listBidEvalEntryBySections(Long sectionRowId, String selectFields);

    /**
     * Saves a new price clarification and gives its id.
     */
    Long savePriceClarify(DynamicObject priceClarify);

    /**
     * Saves the experts' scores (section, proficientid, supplierid_*, technical_*, commercial_*) as score-detail
     * records and the suppliers' totals (section, supplierid_*, commercial_*) onto the bidder rows.
     */
    void saveSupplierScoreDetail(List<HashMap<String, Object>> scoreDetails, List<HashMap<String, Object>> totals);
}
