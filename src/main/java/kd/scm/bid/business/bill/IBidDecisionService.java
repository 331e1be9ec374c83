package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 定标单服务
 */
public interface IBidDecisionService {

    /**
     * The whole decision with its sections, suppliers and details, or null when there is none.
     */
    DynamicObject getBidDecisionSingle(Long decisionId);

    /**
     * The pk of the decision's project, or null.
     */
    Object getBidProjectId(Object decisionId);

    /**
     * 标书编制是否全部审核: whether every bid document of the decision's project is audited (or invalid).
     */
    boolean checkBidDocFinished(Object decisionId);

    /**
     * The project's decision with the fields selected, or null when the project has none.
     */
    DynamicObject getBidDecisionByProjectId(long projectId, String selectFields);
}
