package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商务谈判服务
 */
public interface IBidBustalkService {

    /** The whole negotiation round with its sections and suppliers, or null. */
    DynamicObject getBustalkById(Long id);

    /** The negotiation round with the fields selected, or null. */
    DynamicObject getBustalkById(Long id, String selectProperties);

    /** Whether no bid document (标书编制) of the project is still waiting for its audit. */
    boolean checkBidDocFinished(Long bidProjectId);

    /** Whether the project has a negotiation round not yet audited. */
    boolean findBustalkByUnaudit(Long bidProjectId);

    /** Creates and saves the next round from the project's latest audited one; false when there is none. */
    boolean createNextJudge(Long bidProjectId);
}
