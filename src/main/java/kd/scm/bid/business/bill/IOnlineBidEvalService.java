package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 在线评标服务
 */
public interface IOnlineBidEvalService {

    /**
     * Deletes the project's online evaluations that have not started.
     */
    void deleteNextStepUnStarted(DynamicObject project);

    /**
     * Creates one online evaluation for each expert of each opened online-evaluated bid opening of the project
     * that has no live one yet.
     */
    void createByLastStep(DynamicObject project);

    /**
     * The stored score rows ("scoredetail") of one section row of an online evaluation.
     */
    DynamicObjectCollection listOnlineScoreDetailBySections(Long sectionId, String selectFields, String appId);

    /**
     * Saves the item scores (section, evalitemid, supplierid_, suppscore_) into the section's scoredetail rows and
     * the totals (section, supplierid_, technicalscore, commercialscore, totalscore) onto its supplierentry rows.
     */
    void saveSupplierScoreDetail(List<HashMap<String, Object>> itemScores, List<HashMap<String, Object>> totals);
}
